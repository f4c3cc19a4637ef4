/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Input tips from StandInPlaces: the places whose name or address contains the keyword, limited to
 * the query's city when cityLimit is set (a city matches when either name contains the other). An
 * empty keyword gives no tips. The answer (code 1000) is posted to the main thread.
 */
public final class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public InputtipsQuery getQuery() {
        return query;
    }

    public void setQuery(InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim().toLowerCase();
        String city = query.getCity() == null ? "" : query.getCity();
        if (!keyword.isEmpty()) {
            for (StandInPlaces.Place place : StandInPlaces.all()) {
                boolean matches = place.name.toLowerCase().contains(keyword) || place.address.toLowerCase().contains(keyword);
                boolean inCity = !query.getCityLimit() || TextUtils.isEmpty(city)
                        || city.contains(place.city) || place.city.contains(city);
                if (matches && inCity) {
                    Tip tip = new Tip();
                    tip.setID(place.id);
                    tip.setName(place.name);
                    tip.setDistrict(place.city + "市" + place.district);
                    tip.setAddress(place.address);
                    tip.setPostion(place.point);
                    tips.add(tip);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetInputtips(tips, 1000);
                }
            }
        });
    }
}
