/**
 * Drives animation of a SpriteSheet.
 */
final class Animator
{
	/** The horizontal drawing offset of the animated images. */
	private int offsetX;
	
	/** The vertical drawing offset of the animated images. */
	private int offsetY;
	
	/** Current sequence index. */
	private int sequence;
	
	/** Current frame index within the current sequence. */
	private int frame;
	
	/** Controls animation speed. */
	private int tick;
	
	/** How many times the current sequence will be animated. */
	private int repeats;
	
	/** Currently active Sprite Sheet. */
	private SpriteSheet source;
	
	/** Indicates if the current sequence animation is finished. */
	private boolean finished;
	
	/**
	 * Current transform flags. */
	int transform;
	
	/**
	 * Animator constructor
	 */
	Animator()
	{
		// Initialize and reset it.
		reset();
	}
	
	/**
	 * The offsets are set before the source because setSource clears only the sequence, not the
	 * offsets.
	 */
	Animator(SpriteSheet sheet_, int x_, int y_)
	{
		// Initialize and reset it.
		reset();
		
		offsetX = x_;
		offsetY = y_;
		
		setSource(sheet_);
	}
	
	/**
	 * Set the initial values and reset the sequence animation.
	 */
	private void reset()
	{
		offsetX = 0;
		offsetY = 0;
		sequence = -1;
		frame = 0;
		source = null;
		transform = 0;
		tick = 0;
		repeats = 1;
		finished = true;
	}
	
	/**
	 * Set the offset for this sprite animator in the (X, Y) axis.
	 */
	final void setOffset(int x_, int y_)
	{
		this.offsetX = x_;
		this.offsetY = y_;
	}
	
	/**
	 * Get the source sprite sheet of this animator.
	 */
	final SpriteSheet getSource()
	{
		return source;
	}
	
	/**
	 * Set the source of the Sprite Sheet animation.
	 */
	final void setSource(SpriteSheet value)
	{
		source = value;
		// Sequence -1 draws nothing and reports finished until a new sequence is set.
		setSequence(-1, -1);
	}
	
	/**
	 * Set the action/animation sequence to play.
	 */
	final void setSequence(int index, int count)
	{
		// Asking again for the sequence already running does not restart it. Only a finished or
		// different sequence resets frame and tick.
		if (finished || index != sequence)
		{
			sequence = index;

			if (sequence >= 0)
			{
				int newFrame = 0;
				int length = getLength();
				
				while (newFrame > length)
				{
					newFrame -= length;
				}
				
				frame = newFrame;
				tick = 0;
			}

			// count is the total number of plays: 1 plays once (repeats 0) and 3 plays three
			// times. Zero or less loops without end.
			repeats = count - 1;
			finished = false;
		}
	}
	
	/**
	 * Return the currently active sequence of images in the sprite sheet.
	 */
	final int getSequence()
	{
		return sequence;
	}
	
	/**
	 * Return the current frame (image) we're on in the current sequence.
	 */
	final int getFrame()
	{
		return frame;
	}
	
	/**
	 * Maps a transform index to the transform flags used when drawing.
	 */
	final void setTransform(int index)
	{
		// Pairs 1/2, 4/5 and 6/7 swap their flag values, while 0 and 3 map to themselves. Any
		// other index keeps the current flags.
		switch (index)
		{
		case 0:
			transform = 0;
			break;
			
		case 1:
			transform = 2;
			break;
			
		case 2:
			transform = 1;
			break;
			
		case 3:
			transform = 3;
			break;
			
		case 4:
			transform = 5;
			break;
			
		case 5:
			transform = 4;
			break;
			
		case 6:
			transform = 7;
			break;
			
		case 7:
			transform = 6;
			break;
		}
	}
	
	/**
	 * Length of current sequence.
	 */
	final int getLength()
	{
		if (sequence >= 0)
		{
			// Needs a source whenever a sequence is set.
			return source.getSequenceLength(sequence);
		}
		return -1;
	}
	
	/**
	 * Duration of current frame in ticks.
	 */
	final int getDuration()
	{
		if (sequence >= 0)
		{
			return source.getSequenceDelay(sequence, frame);
		}
		return 0;
	}
	
	/**
	 * Whether the current sequence is finished.
	 */
	final boolean isFinished()
	{
		if (sequence < 0)
		{
			return true;
		}
		
		// Negative repeats mean endless looping, which never counts as finished.
		if (repeats < 0)
		{
			return false;
		}
		
		return finished;
	}
	
	/**
	 * Draw the current frame to the screen.
	 */
	final void draw()
	{
		if (sequence < 0)
		{
			return;
		}
		source.paintSequenceFrameOffset(Rng.graphics, sequence, frame, offsetX, offsetY, transform, 0, 0);
	}
	
	/**
	 * Advance the current frame in the current animation sequence.
	 */
	final void advance(int step)
	{
		// Don't advance stationary or finished animations.
		if (finished || sequence < 0)
		{
			return;
		}
		
		tick += step;

		int duration = getDuration();
		// One call may pass several frames when step exceeds a frame's delay. Every delay must be
		// positive for this loop to end.
		while (tick >= duration)
		{
			tick -= duration;
			
			if (frame < (source.getSequenceLength(sequence) - 1))
			{
				frame++;
			}
			else if (repeats == 0)
			{
				// Stops on the last frame rather than wrapping, so a finished animation keeps
				// showing its final image.
				finished = true;
				break;
			}
			else
			{
				// Negative repeats loop without counting down.
				if (repeats > 0)
				{
					repeats--;
				}

				frame = 0;
			}
			
			duration = getDuration();
		}
	}
}
