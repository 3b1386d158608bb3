import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animated from a sprite sheet, with an optional image drawn
 * inside the current frame's bounds.
 */
public final class AnimatedSprite
{
	/** 
	 * The animator responsible for driving
	 * sequence based animations on the current
	 * Animated Sprite. */
	private Animator animator;
	
	/** The clipping rectangle used for the current sprite sheet. */
	private int[] clipRect;

	/** Optional image drawn inside the clipping rectangle, and its drawing parameters. */
	private Object image;
	private int[] imageParams;

	/* The drawing offsets used in the X and Y axis for the current active sprite. */
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * AnimatedSprite constructor.
	 */
	public AnimatedSprite()
	{
		animator = new Animator();
		clipRect = new int[4];
	}
	
	public AnimatedSprite(SpriteSheet sheet_, int x_, int y_)
	{
		// The animator starts at offset 0,0, and setOffset places the sprite.
		animator = new Animator(sheet_, 0, 0);
		clipRect = new int[4];
		setOffset(x_, y_);
	}

	/**
	 * Draw the current sprite sheet to the frame buffer.
	 */
	public final void draw()
	{
		// Saves the current clip so it can be restored after the image is drawn.
		int[] clip = new int[4];
			
		clip[0] = Rng.clipX();
		clip[1] = Rng.clipY();
		clip[2] = Rng.clipWidth();
		clip[3] = Rng.clipHeight();

		boolean setImage = false;
		Graphics g = Rng.graphics;

		// The image is clipped to the frame bounds from the last update, so it shows only inside
		// the current frame. Mode 2 is the only mode setImage stores.
		if ((image != null) && (imageParams[0] == 2))
		{
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			g.drawImage((Image) image, imageParams[1], imageParams[2], 0);

			setImage = true;
		}

		if (setImage)
		{
			// Restores the clip before drawing the frame, so the frame itself is not cut to its
			// own bounds.
			Rng.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		
		animator.draw();
	}

	/**
	 * Updates the clipping rectangle from the current frame and advances the animation by one tick.
	 */
	public final void update(int step)
	{
		int sequence = animator.getSequence();
		int frame = animator.getFrame();
		
		if ((frame >= 0) && (sequence >= 0))
		{
			// computeBounds leaves corner coordinates, and subtracting turns the far corner into
			// width and height. For example, (10,20,50,60) becomes width 40, height 40.
			animator.getSource().computeBounds(clipRect, sequence, frame, offsetX, offsetY, 0);
			
			clipRect[2] -= clipRect[0];
			clipRect[3] -= clipRect[1];
		}

		// Advances one tick per call, after the bounds were taken from the frame shown before the
		// advance.
		animator.advance(1);
	}
	
	/**
	 * Change the current sprite animation to execute.
	 */
	public final void setSequence(int index, int count)
	{
		animator.setSequence(index, count);
	}

	/**
	 * Is the sprite animation over?
	 */
	public final boolean isFinished()
	{
		return animator.isFinished();
	}

	/**
	 * Set the abstract sprite source to the animated sprite.
	 */
	public final void setSource(SpriteSheet spriteSheet)
	{
		animator.setSource(spriteSheet);		
	}
	
	/**
	 * Get the sprite source currently used by the animated sprite.
	 */
	public final SpriteSheet getSource()
	{
		return animator.getSource();
	}

	/**
	 * Set the animated sprite offset in both (X,Y) axes.
	 */
	public final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
		// Also kept here because update passes these offsets to computeBounds.
		animator.setOffset(this.offsetX, this.offsetY);
	}

	/**
	 * Add flipped status flags to the animator.
	 */
	public final void addTransformFlags(int value)
	{
		// ORs into the existing flags, whereas the animator's setTransform replaces them.
		animator.transform |= value;
	}

	/**
	 * Sets the image to be used.
	 */
	public final void setImage(Image image, int x, int y)
	{
		int[] imageParams = new int[] { 2, x, y };

		this.image = image;
		this.imageParams = new int[imageParams.length];
		System.arraycopy(imageParams, 0, this.imageParams, 0, imageParams.length);
	}
	
	/**
	 * Length of the current sequence of animation frames being used to animate a given image sheet.
	 */
	public final int getLength()
	{
		return animator.getLength();
	}
}
