/*
 * Runnable that, when run, passes its enclosing j to j.access$4800.
 */
package com.amap.api.col.sl3;

final class j$13 implements Runnable {
    final j this$0;

    j$13(j outer) {
        this$0 = outer;
    }

    @Override
    public final void run() {
        j.access$4800(this$0);
    }
}
