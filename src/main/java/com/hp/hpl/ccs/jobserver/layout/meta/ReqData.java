/*
 * Holds two request strings, the final page ranges and a comma-separated list of selected feed
 * item ids, with an overload that builds that list from Long ids.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import java.util.ArrayList;
import java.util.List;

public class ReqData
{

    private String finalPageRanges;

    // format=1,2,3
    private String selectedFeedItems;

    public String getFinalPageRanges()
    {
        return finalPageRanges;
    }

    public void setFinalPageRanges(String finalPageRanges)
    {
        this.finalPageRanges = finalPageRanges;
    }

    public String getSelectedFeedItems()
    {
        return selectedFeedItems;
    }

    public void setSelectedFeedItems(String selectedFeedItems)
    {
        this.selectedFeedItems = selectedFeedItems;
    }

    @Override
    public String toString()
    {
        return "ReqData [finalPageRanges=" + finalPageRanges + ", selectedFeedItems="
                + selectedFeedItems + "]";
    }

    /**
     * Joins the ids with commas. For example, [12, 34] builds ",12,34", and substring(1) drops the
     * leading comma to give "12,34", while an empty list gives "". Duplicates are kept, and the
     * list must not be null because the for-each would throw.
     */
    public void setSelectedFeedItems(List<Long> selectedFeedItemIds)
    {
        StringBuilder selectedIds = new StringBuilder();
        for (Long selectedFeedItemId : selectedFeedItemIds)
        {
            selectedIds.append(",").append(selectedFeedItemId);
        }
        if (selectedIds.length() > 0)
        {
            setSelectedFeedItems(selectedIds.substring(1));
        }
        else
        {
            setSelectedFeedItems("");
        }

    }

    /**
     * Builds a list holding 12 twice, so it prints "12,12".
     */
    public static void main(String[] args)
    {
        ReqData d = new ReqData();
        List<Long> selectedFeedItemIds = new ArrayList<Long>();
        selectedFeedItemIds.add(12L);
        selectedFeedItemIds.add(12L);
        d.setSelectedFeedItems(selectedFeedItemIds);
        System.out.println(d.getSelectedFeedItems());
    }

}
