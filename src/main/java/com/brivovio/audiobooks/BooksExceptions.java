package com.brivovio.audiobooks;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Wraps a book title and a content string to pull title-specific info and decide availability from
 * the device country.
 */
class BooksExceptions {
    private String title, content;

    BooksExceptions (String title, String content){
        this.title = title;
        this.content = content;
    }

    String getInfo(String type){
        switch (title) {
            case "Five Children and It":
                //the info sits after the first underscore, before the source attribute
                String contentTrimmed = content.substring(0, content.indexOf("\" source"));
                // Example: content "ab_info\" source..." is cut to "ab_info", then [1] gives
                // "info"; content without an underscore there throws.
                return contentTrimmed.split("_")[1];
            default:
                return null;
        }
    }

    //available in the USA, or when the arg is "1" and the country is in the list below; false if the country is unknown
    boolean getAvailability(String hasAudio) {
        String cCode = "";
        try {
            // This throws when the locale has no three-letter country code, leaving cCode empty so
            // the result is false.
            cCode = Locale.getDefault().getISO3Country();
        } catch (MissingResourceException e){
            e.printStackTrace();
        }
        if (!cCode.equals("")) {
            return cCode.equals("USA") || hasAudio.equals("1") && "DZA,AGO,AZE,BGD,BRB,BLR,BLZ,BOL,BEN,BRN,BFA,BDI,KHM,CMR,CAN,CHN,CUB,EGY,FJI,IDN,IRQ,JPN,JOR,KAZ,KEN,KOR,KWT,KGZ,LBN,LBY,MWI,MYS,MDA,MNG,NAM,NPL,NZL,NER,OMN,PAK,PAN,PNG,PHL,QAT,VCT,SAU,SLB,ZAF,SYR,TWN,TZA,THA,TGO,TON,TTO,TUN,ARE,URY,UZB,VNM,ZMB,AFG,DJI,SYC,SDN,IRN,YEM".contains(cCode);
        }
        else return false;
    }
}
