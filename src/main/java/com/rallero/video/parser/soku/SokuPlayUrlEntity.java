/*
 * Serializable entry for one playable episode or clip: name, order, url, item code, video type, a
 * mark flag and a new flag. The setters store values as given; only getOrder reformats its value,
 * zero-padding small numbers for display.
 */
package com.rallero.video.parser.soku;

import android.text.TextUtils;

import java.io.Serializable;

public class SokuPlayUrlEntity implements Serializable {
    private static final long serialVersionUID = 3632295674583508118L;
    
    /**
     * Values for mark. doHotParse reads mark with optInt, so a missing value maps to MARK_NORMAL.
     */
    public static final int MARK_NORMAL = 0;
    public static final int MARK_NEW = 1;
    public static final int MARK_PREVUE = 2;
    
    public SokuPlayUrlEntity(){
        
    }
    
    public SokuPlayUrlEntity(int mark, String name, String order, String url) {
        super();
        this.mark = mark;
        this.name = name;
        this.order = order;
        this.url = url;
    }

    /**
     * None of the parsers shown set this flag, so it stays false unless a caller uses setNew.
     */
    private boolean isNew = false;

    /**
     * Starts as "", while the other strings start as null; only parse sets it, from "itemcode".
     */
    private String  mItemCode    = "";

    private String  name         = null;

    private String  order        = null;

    private String  url          = null;

    private String  videoType    = null;
    
    private int mark;

    public String getItemCode() {
        return mItemCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Pads numbers below 10 with a leading zero: "7" gives "07" and "12" stays "12". Text that
     * does not parse as an int, such as "SP", is returned unchanged. Null or empty input is also
     * returned as is.
     */
    public String getOrder() {
        if(!TextUtils.isEmpty(order)){
            try{
                int number = Integer.parseInt(order);
                if(number < 10)
                    return "0" + order;
                else
                    return order;
            } catch(Exception e){
                
            }
            
        }
        return order;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoType() {
        return videoType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setItemCode(String itemCode) {
        mItemCode = itemCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }
    
    public int getMark() {
        return mark;
    }
    
    public void setMark(int mark) {
        this.mark = mark;
    }

    @Override
    public String toString() {
        // Prints the raw order, not the padded value from getOrder.
        return "name: " + name + " order: " + order + " itemCode: " + mItemCode + " url: " + url;
    }
}
