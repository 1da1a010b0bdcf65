/*
 * Base listener whose void callbacks are all empty, so a subclass overrides only the ad events it
 * cares about; the two getters return null unless overridden.
 */
package com.selnofen;

public  class  AdListenerAdapter{

    public void onAdLoaded(AdData data){

    }

    public void onAdShow(){

    }

    public void onAdClick(){

    }

    public void onAdError(String howToDisplay){

    }

    public void onAdEvent(String event,String pkg){

    }

    public void onAdStatus(String event,String pkg){

    }

    public void onAdProgress(String text, String pkg, int process){

    }

    public void onAdClose(){

    }

    public void onAdComplete(){

    }

    /**
     * Callers get null here from any subclass that does not override this, and the same holds for
     * getPageInfo.
     */
    public String getAdType(){
        return null;
    }

    public void onAdDestroy(){

    }

    public String getPageInfo(){
        return null;
    }

    public void onAdFailedToLoad(){

    }

    public void onAdShown(){

    }

    public void onAdHidden(){

    }

    public void onDownloadApp(String url, String name){

    }

    public void onForceDownloadApp(String url, String name){

    }

    public void onOpenWebpage(String title, String url, int jump){

    }

    public void onAdEnd(){

    }

    public void onDestroy(){

    }
}
