/*
 * Keeps one process-wide list of arrange data. getInstance creates the single instance on first
 * use under a class lock, setData replaces the list's contents, and getData returns the same list
 * object the cache holds.
 */
package com.solrodor.knight.arrange.cache;

import com.solrodor.knight.models.ArrangeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 排班查询获取的数据将会缓存这里
 */
public class ArrangeDataCache {

    private List<ArrangeModel.Data> data;

    private static ArrangeDataCache instance;

    private ArrangeDataCache() {
        data = new ArrayList<>();
    }

    public static synchronized ArrangeDataCache getInstance() {
        if (instance == null) {
            instance = new ArrangeDataCache();
        }
        return instance;
    }

    /**
     * Clears first, so a null or empty argument leaves the cache empty; otherwise every element is
     * copied into the held list.
     */
    public void setData(List<ArrangeModel.Data> data) {
        this.data.clear();
        if (data != null) {
            if (data.size() == 0) {
                return;
            }
            this.data.addAll(data);
        }
    }

    public List<ArrangeModel.Data> getData(){
        return this.data;
    }
}
