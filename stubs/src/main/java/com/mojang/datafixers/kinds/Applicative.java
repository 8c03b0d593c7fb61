// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;
import java.util.function.Function;

/** Just enough of DFU's applicative for record codecs: map one or two values into a result. */
public interface Applicative<F extends K1, Mu extends K1> {
    <A, R> App<F, R> map(Function<? super A, ? extends R> fn, App<F, A> a);

    <A, B, R> App<F, R> ap2(BiFunction<? super A, ? super B, ? extends R> fn, App<F, A> a, App<F, B> b);
}
