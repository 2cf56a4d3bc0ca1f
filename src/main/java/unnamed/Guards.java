package unnamed;

/**
 * GameUtil's name for the integrity-key table of BuildCheck.
 */
final class Guards
{
	static final int[] values = BuildCheck.codes;
}
