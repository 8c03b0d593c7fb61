package com.lannoto.insanitywithothers.common.entity.social;

/**
 * What a hired mimic is set to do.
 */
public enum HireOrder {
	FOLLOW, GUARD, FREE_WILL, BUILD, GATHER, STAY, CRAFT,
	HAUL,
	MINE,
	FARM,
	TEACH;

	/**
	 * Reads a stored order name, mapping older names to their current
	 * orders; null or unknown names give FOLLOW.
	 */
	public static HireOrder byName(String recorded) {
		if (recorded == null) {
			return FOLLOW;
		}
		// Old names are mapped before valueOf, which is case-sensitive. Any other unmatched
		// spelling gives FOLLOW.
		return switch (recorded) {
			case "WORK" -> FREE_WILL;
			case "IDLE" -> STAY;
			case "PERFORM" -> FOLLOW;
			default -> {
				try {
					yield valueOf(recorded);
				} catch (Exception never) {
					yield FOLLOW;
				}
			}
		};
	}
}
