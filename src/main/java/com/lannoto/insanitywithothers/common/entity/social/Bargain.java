package com.lannoto.insanitywithothers.common.entity.social;

/**
 * The haggle, as a small rolling session: a standing price, the floor it will
 * not fall through, and how much of the customer's lip it will take before it
 * stops serving them. Each acceptable offer the counter-ask creeps down toward
 * the overture — but only while the overture is not below the floor and the
 * patience holds; otherwise the haggler is angered and the ask goes up instead.
 *
 * <p>Pure arithmetic, no world access: it knows nothing of items, players, or
 * what the price buys — {@link #acceptNow} accepts at a price the caller already
 * worked out, with only the floor capping how cheap it can be.
 */
public class Bargain {

    public enum Result { HAGGLING, DEAL, ANGERED, REFUSED }

    private final int floor;
    private int ask;
    private int patience;
    private boolean angry;
    private boolean done;

    /**
     * @param startAsk the opening price (at least 1)
     * @param floor    the most it is willing to come down (at least 1, never above the ask)
     * @param patience how many counter-offers the customer gets before the
     *                 shopkeeper is angered — each offer spends one
     */
    public Bargain(int startAsk, int floor, int patience) {
        this.ask = Math.max(1, startAsk);
        // The floor is clamped into 1..ask. Bargain(10, 15, 3) gets floor 10, and a floor of 0
        // becomes 1.
        this.floor = Math.max(1, Math.min(floor, this.ask));
        this.patience = Math.max(1, patience);
    }

    /**
     * Take a price outright — the "buy now" that doesn't need the haggle. Same
     * clamp the overture gets: no lower than the floor.
     */
    public void acceptNow(int price) {
        // This sets done without touching patience or angry, so every later offer is REFUSED.
        this.ask = Math.max(floor, price);
        this.done = true;
    }

    public int ask() { return ask; }
    public int floor() { return floor; }
    public boolean angry() { return angry; }
    public boolean done() { return done; }

    /**
     * The customer's overture this round.
     *  <ul>
     *   <li><b>Once done or angry</b> — REFUSED, and the bargain is done.
     *   <li><b>At or above</b> the ask — a deal, right there at their number.
     *   <li><b>Below the floor</b>, or the patience is spent — ANGERED: the ask
     *       rises by half the gap (at least 2), and every later round is refused.
     *   <li><b>Otherwise</b> — the ask comes down a third of the gap (at least 1),
     *       never past the floor; if the offer now meets it, a DEAL, else HAGGLING.
     *  </ul>
     */
    public Result offer(int offer) {
        // REFUSED also marks an angry bargain done.
        if (done || angry) { done = true; return Result.REFUSED; }
        if (offer >= ask) { done = true; return Result.DEAL; }
        int gap = ask - offer;
        boolean lowball = offer < floor;
        // Patience is spent before the check. With patience 2, the first two counter-offers haggle
        // and the third angers.
        patience--;
        if (lowball || patience < 0) {
            angry = true;
            // Example: with ask 30 and an offer of 10 below the floor, the gap is 20 and the ask
            // rises to 40.
            ask = ask + Math.max(2, gap / 2);   // got their lip: the price goes up, not down
            return Result.ANGERED;
        }
        // Example: with ask 30, floor 18 and an offer of 21, the gap is 9, the ask drops 3 to 27,
        // and the result is HAGGLING.
        ask = Math.max(floor, ask - Math.max(1, gap / 3));   // grudging: part of the gap, over rounds
        if (offer >= ask) { done = true; return Result.DEAL; }
        return Result.HAGGLING;
    }
}
