package unnamed;

/**
 * The one table of integrity keys: a method only runs while its own key matches its entry here.
 * 0-7 are GameCanvas.checkKey0..7, 8-13 GameUtil's guard fields (by the index each compares with),
 * 14-17 MenuScreen.gateKey14..17.
 */
final class BuildCheck
{
	static final int[] codes = {50914, 57134, 12090, 16491, 29286, 22828, 47454, 18023,
		57520, 53684, 57520, 5587, 8742, 32208,
		12090, 58490, 56619, 47454};

	static final int[] gateKeys = codes;
}
