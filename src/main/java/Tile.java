/*
 * Holds the state of one board tile: its color, bonus kind, coin level, rows still to fall and
 * several flags. It draws itself through FrameClock sprites, choosing the sprite from the color
 * for plain tiles and from the bonus otherwise. setColor decides whether the tile matches a color,
 * and copyFrom and moveTo pass its contents to another tile.
 */
import javax.microedition.lcdui.Graphics;

public final class Tile
{
	public short color;
	public short bonus;
	public short coined;
	public short rowsToFall;
	public boolean consumed;
	public boolean flipped;
	public boolean active;
	
	private static int[] positions = new int[]
	{
		16, 28, 160, 172
	};
	
	/**
	 * The screen size is read once, when the class is initialized, so later changes in GameCanvas
	 * are not seen here.
	 */
	private static int[] altPositions = new int[]
	{
		0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight
	};
	
	
	public final void draw(final Graphics g, final int x, final int y)
	{
		drawHighlighted(g, x, y, false);
	}
	
	
	public final void drawHighlighted(final Graphics g, final int x, final int y,
			final boolean highlight)
	{
		int frame;
		
		switch (bonus)
		{
			// Plain tiles pick a sprite by color, and an unknown color keeps frame 5 and logs a
			// message; highlighting only swaps the position array.
			case 0:
				frame = 5;
				switch (color)
				{
					case 1: frame = 7; break;
					case 2: frame = 17; break;
					case 3: frame = 21; break;
					case 4: frame = 26; break;
					case 5: frame = 40; break;
					case 6: frame = 35; break;
					
					default:
						System.out.println("Help! Something's wrong with the color!");
				}
				
				if (highlight)
					FrameClock.drawSprite(g, frame, x, y, 3, Tile.altPositions, false);
				else
					FrameClock.drawSprite(g, frame, x, y, 3, Tile.positions, false);
				break;
			
			// Bonus tiles ignore their color, and bonuses 5 to 8 use the drawSprite overload that
			// takes an extra argument.
			case 1: FrameClock.drawSprite(g, 13, x, y, 0, false, Tile.positions); break;
			case 2: FrameClock.drawSprite(g, 14, x, y, 0, false, Tile.positions); break;
			case 3: FrameClock.drawSprite(g, 15, x, y, 0, false, Tile.positions); break;
			case 4: FrameClock.drawSprite(g, 16, x, y, 0, false, Tile.positions); break;
			case 5: FrameClock.drawSprite(g, 21, x, y, 0, 2, false, Tile.positions); break;
			case 6: FrameClock.drawSprite(g, 19, x, y, 0, 4, false, Tile.positions); break;
			case 7: FrameClock.drawSprite(g, 17, x, y, 0, 3, false, Tile.positions); break;
			case 8: FrameClock.drawSprite(g, 18, x, y, 0, 2, false, Tile.positions); break;
			
			default:
				System.out.println("Help! Something's wrong with the bonus!");
		}
		
		switch (coined)
		{
			case 0:
				// Coin levels 1 to 4 draw sprite 12 the same way, and level 0 draws it with
				// altPositions only on a consumed tile.
				if (consumed) FrameClock.drawSprite(g, 12, x, y, 3, false, Tile.altPositions);
				break;
			case 1:
				FrameClock.drawSprite(g, 12, x, y, 3, false, Tile.positions); break;
			case 2:
				FrameClock.drawSprite(g, 12, x, y, 3, false, Tile.positions); break;
			case 3:
				FrameClock.drawSprite(g, 12, x, y, 3, false, Tile.positions); break;
			case 4:
				FrameClock.drawSprite(g, 12, x, y, 3, false, Tile.positions); break;
			
			default:
				System.out.println("Help! Something's wrong with the coined!");
		}
	}
	
	
	public final boolean drawColorIcon(final Graphics g, final int x, final int y)
	{
		int colorIconIndex = 0;
		
		switch (color)
		{
			case 1: colorIconIndex = 6; break;
			case 2: colorIconIndex = 7; break;
			case 3: colorIconIndex = 8; break;
			case 4: colorIconIndex = 9; break;
			case 5: colorIconIndex = 11; break;
			case 6: colorIconIndex = 10; break;
		}
		
		// An unknown color leaves index 0, and a false result tells the caller that nothing was
		// drawn.
		if (FrameClock.isBlocked(colorIconIndex, 0)) return false;
		
		FrameClock.drawSprite(g, colorIconIndex, x, y, 0, false, Tile.altPositions);
		return true;
	}
	
	
	public final boolean setColor(final short newColor)
	{
		// A bonus tile matches any color and takes the new one unless it is consumed, while a
		// plain tile of color 3 returns true for 3 and false for 2 and never changes.
		if (bonus != 0)
		{
			if (!consumed)
				color = newColor;
			
			return true;
		}
		
		if (color == newColor)
			return true;
		else
			return false;
	}
	
	
	public Tile(final short color, final short bonus)
	{
		this.color = color;
		this.bonus = bonus;
		consumed = false;
		flipped = false;
		coined = 0;
	}
	
	
	public final void copyFrom(final Tile copyFrom)
	{
		color = copyFrom.color;
		
		// The rows left to fall count down by one per copy and stop at 0.
		if (copyFrom.rowsToFall == 0)
			rowsToFall = 0;
		else
			rowsToFall = (short) (copyFrom.rowsToFall - 1);
		
		bonus = copyFrom.bonus;
		consumed = false;
		coined = 0;
		// The source is marked consumed, and a source with rowsToFall 3 gives this tile 2.
		copyFrom.consumed = true;
	}
	
	
	public final void moveTo(final Tile moveTo)
	{
		moveTo.color = color;
		color = 0;
		
		moveTo.bonus = bonus;
		bonus = 0;
		
		// Only this tile's color and bonus are cleared and its flags reset, while the target keeps
		// its own consumed, coined, flipped and rowsToFall.
		consumed = false;
		coined = 0;
	}
	
}
