/*
 * Parses a JSON array of region objects into a list of Region, each one built through
 * Region.fromJson.
 */
package com.galtenor.yungame.weiduan.beans.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RegionList {
    private List<Region> regions;

    public static RegionList fromJson(String result) {
        RegionList regionList = new RegionList();
        try {
            JSONArray jsonArray = new JSONArray(result);
            List<Region> regions = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                regions.add(Region.fromJson(jsonArray.getJSONObject(i)));
            }
            // Set only after the loop, so an element that is not an object aborts parsing and
            // regions stays null. An empty array gives an empty list. Missing keys inside an
            // element are handled by Region.fromJson and do not stop the loop.
            regionList.setRegions(regions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regionList;
    }

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    @Override
    public String toString() {
        return "Ips{" +
                "mRegions=" + regions +
                '}';
    }
}
