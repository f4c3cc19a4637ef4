/*
 * Runnable that routes a touch event: it looks up a POI at the event's point, sends it as message
 * 20 through i when one is found and B is non-null, and otherwise passes the event to
 * j.access$2500.
 */
package com.amap.api.col.sl3;

import android.os.Message;
import android.view.MotionEvent;

import com.amap.api.maps.model.Poi;

final class j$14 implements Runnable {
    final j this$0;
    final MotionEvent val$event;

    j$14(j outer, MotionEvent event) {
        this$0 = outer;
        val$event = event;
    }

    @Override
    public final void run() {
        try {
            Message message = Message.obtain();
            // Look up a POI at the touched point; without one the touch is handled as a plain tap
            Poi poi = j.access$2300(this$0, (int) this.val$event.getX(), (int) this.val$event.getY());
            if (this$0.B != null) {
                if (poi != null) {
                    message.what = 20;
                    message.obj = poi;

                    this$0.i.sendMessage(message);
                } else {
                    j.access$2500(this$0, val$event);
                }
            } else {
                j.access$2500(this$0, val$event);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
