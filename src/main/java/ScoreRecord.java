/**
 * One row of a high-score table: eight name glyphs, -1 padded, and the score.
 */
public final class ScoreRecord {

	/**
	 * Drawn through Banner, so these are glyph indices and -1 draws as a space.
	 */
	public byte[] name;
	public long score;

	public ScoreRecord(GameCanvas owner, byte[] name, long score) {
		// The callers hand one array to every row, so each row keeps its own copy.
		this.name = new byte[name.length];
		System.arraycopy(name, 0, this.name, 0, name.length);
		this.score = score;
	}
}
