package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.model.ReportCalcLog;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.UnsupportedEncodingException;

/**
 * 
 * <p>
 * 
 * This is model for View-object,  {@link ReportCalcLog}. <br>
 * Extends {@link ReportCalcLog} with a String setter for the step comments
 * 
 */
public class ReportCalcLogVO extends ReportCalcLog{

    private static final long serialVersionUID = -234496323975493535L;
    

    /**
     * Empty input leaves the step comments unchanged, as determined by StringHelper.isEmpty.
     * Otherwise the string is stored as bytes encoded with ConfigProperties.charset.
     */
    public void setStepCommentsStr(String stepComments){
        if (!StringHelper.isEmpty(stepComments)){
            try {
                setStepComments(stepComments.getBytes(ConfigProperties.charset));
            } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the trace is printed and the step comments are
                // left unchanged.
                e.printStackTrace();
            }
        }
    }
}
