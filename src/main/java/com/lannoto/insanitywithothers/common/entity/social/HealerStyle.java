package com.lannoto.insanitywithothers.common.entity.social;

/**
 * How a healer goes about its work: whether it leaves its ward, marches
 * with the line, and weighs distance when picking whom to tend.
 */
public enum HealerStyle {
	/** willing to march and leave the ward */
	FIELD_MEDIC,
	/** weighs distance when choosing whom to tend */
	TRIAGE,
	/** stays at its ward */
	WARD_ONLY;

	/** Folded from a personality int (1 = triage, 2 = ward-only, else field medic). */
	public static HealerStyle of(int personality) {
		// Every value other than 1 and 2, negatives included, gives FIELD_MEDIC.
		return switch (personality) {
			case 1 -> TRIAGE;
			case 2 -> WARD_ONLY;
			default -> FIELD_MEDIC;
		};
	}

	/**
	 * Marching and leaving the ward are both true only for FIELD_MEDIC.
	 */
	public boolean marchesWithTheLine() {
		return this == FIELD_MEDIC;
	}

	public boolean weighsDistance() {
		return this == TRIAGE;
	}

	public boolean leavesTheWard() {
		return this == FIELD_MEDIC;
	}

	public String label() {
		return switch (this) {
			case FIELD_MEDIC -> "field medic";
			case TRIAGE -> "triage healer";
			case WARD_ONLY -> "ward-keeper";
		};
	}
}
