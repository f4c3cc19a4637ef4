/*
 * Nests work_list Items, each a date String with Data entries holding long begin and end times
 * plus shop_id, shop_name and tag.
 */
package com.solrodor.knight.models;

import java.util.ArrayList;

public class ArrangeModel {

    public ArrayList<Item> work_list;

    public static class Item {
        public String date;
        public ArrayList<Data> list;
    }

    public static class Data {
        public long begin_time;
        public long end_time;
        public String shop_id;
        public String shop_name;
        public String tag;
    }
}
