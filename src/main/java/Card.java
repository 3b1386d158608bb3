/**
 * The model of the card.
 */
final class Card
{
	/**
	 * Index 13 of rankNames and index 4 of suitNames stand for an unset rank or suit of -1.
	 */
	private static String[] rankNames = { "2", "3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "A", "X" };
	private static String[] suitNames = { "s", "h", "d", "c", "x" };

	byte rank;
	byte suit;
	
	/**
	 * Flag bits
	 * 	1 = face down
	 *	2 = locked
	 *	4 = selected
	 *	8 = disabled
	 *	16 = visible
	 */
	private short flags;	

	/**
	 * Creates a new instance of Card
	 */
	public Card()
	{
		// An empty card prints as "Xx" and, with flags 0, counts as face up.
		rank = -1;
		suit = -1;
	}

	/**
	 * Constructor that takes the rank and suit as arguments
	 */
	public Card(byte r, byte s)
	{
		rank = r;
		suit = s;
	}

	/**
	 * Returns the rank value
	 */
	public final byte getRank()
	{
		return rank;
	}

	/**
	 * Returns the suit value
	 */
	public final byte getSuit()
	{
		return suit;
	}

	/**
	 * Sets the rank
	 */
	public final void setRank(byte r)
	{
		rank = r;
	}

	/**
	 * Sets the suit
	 */
	public final void setSuit(byte s)
	{
		suit = s;
	}

	/**
	 * Returns a string concatenation of rank and suit
	 */
	public final String toString()
	{
		StringBuffer l_str = new StringBuffer();

		// Ranks 8 to 12 use localized strings 101 to 105, so rank 10 reads string 103. Other ranks
		// come from the table.
		return 	l_str.append(rank == -1?rankNames[13]:(rank >= 8 && rank <= 12 ?  Rng.getText(101+(rank-8)) : rankNames[rank])).append(suit == -1?suitNames[4]:suitNames[suit]).toString();
	}
	
	public static String rankName(int rank)
	{
		// There is no -1 case here, so rank must be 0 to 13.
		return rank >= 8 && rank <= 12 ?  Rng.getText(101+(rank-8)) : rankNames[rank];
	}

	/**
	 * Returns the cards state
	 */
	public final boolean isFaceUp()
	{
		return ((flags & 1) == 0); // Inverted logic here
	}
	
	/**
	 * Sets inverted this cards boolean faceUp flag.
	 */
	public final void setFaceUp(boolean faceUp)
	{
		if (faceUp)
		{
			// Bit 1 means face down, so clearing it turns the card face up.
			flags &= ~1;
		}
		else
		{
			flags |= 1;
		}
	}
	
	/**
	 * Returns the boolean value of the is selected state
	 */
	public final boolean isSelected()
	{
		return ((flags & 4) != 0);
	}
	
	/**
	 * Sets the boolean value of the is selected state
	 */
	public final void setSelected(boolean isSelected)
	{
		if (!isSelected)
		{
			flags &= ~4;
		}
		else
		{
			flags |= 4;
		}
	}
	
	/**
	 * Set the locked state of a card.
	 * Locked cards cannot be moved at all.
	 */
	public final void setLocked(boolean locked)
	{
		if (!locked)
		{
			flags &= ~2;
		}
		else
		{
			flags |= 2;
		}
	}
	
	/**
	 * Returns the disabled state of the card.
	 */
	public final boolean isDisabled()
	{
		return ((flags & 8) != 0);
	}
	
	/**
	 * Returns the visible state of the card.
	 */
	public final boolean isVisible()
	{
		return ((flags & 0x10) != 0);
	}

	/**
	 * Sets the visible state of the card.
	 */
	public final void setVisible(boolean isVisible)
	{
		if (!isVisible)
		{
			flags &= ~0x10;
		}
		else
		{
			flags |= 0x10;
		}
	}

	/**
	 * Sets the disabled state of the card.
	 */
	public final void setDisabled(boolean isDisabled)
	{
		if (!isDisabled)
		{
			flags &= ~8;
		}
		else
		{
			flags |= 8;
		}
	}

	/**
	 * Sets the card's flags
	 */
	public final void setFlags(int v)
	{
		// Only sets bits; use clearFlags to remove them.
		flags |= v;
	}

	/**
	 * Clears the given flag bits.
	 */
	public final void clearFlags(int v)
	{
		flags &= ~v;
	}

	/**
	 * Returns the boolean value of a locked state
	 */
	public final boolean isLocked(int value)
	{
		// Only bit 2 is tested.
		return ((flags & 2) != 0);
	}
}
