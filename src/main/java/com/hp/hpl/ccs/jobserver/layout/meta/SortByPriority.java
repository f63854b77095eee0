/*
 * Orders UnprocessedSubTask items by the priority in their misc options, with the lower number
 * first.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import java.util.Comparator;

public class SortByPriority implements Comparator<UnprocessedSubTask>{
    
    @Override
    public int compare(UnprocessedSubTask subTask1, UnprocessedSubTask subTask2) {
    	// A task with no misc options counts as priority 1, so it ties with any task that sets
    	// priority 1 itself and then goes to the tie branch below.
    	int subTask1Priority = subTask1.getMiscOptions()!=null?subTask1.getMiscOptions().getPriority():1;
    	int subTask2Priority = subTask2.getMiscOptions()!=null?subTask2.getMiscOptions().getPriority():1;
    	int subTask1RequireComplete = subTask1.getMiscOptions()!=null?subTask1.getMiscOptions().getPriority():0;
    	int subTask2RequireComplete = subTask2.getMiscOptions()!=null?subTask2.getMiscOptions().getPriority():0;
    	
            // lower priority value sorts first: priority=1 before priority=2
    		if(subTask1Priority > subTask2Priority)
    			return 1;
    		else if(subTask1Priority == subTask2Priority)
    		{
    			if(subTask1RequireComplete > subTask2RequireComplete)
    				return 1;
    			else
    				return -1;
    		}
    		else 
    			return -1;
    }
    	    
}
