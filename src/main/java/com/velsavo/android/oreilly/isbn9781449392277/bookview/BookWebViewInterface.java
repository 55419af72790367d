package com.velsavo.android.oreilly.isbn9781449392277.bookview;

/**
 * Public interface for {@link BookWebView}.
 *
 */
public interface BookWebViewInterface {

    /**
     * Invoked when a link is to be opened.
     */
    void onOpenLink(String url);

    /**
     * Invoked when page has finished loading.
     */
    void onPageFinished();

    /**
     * Invoked when page has starting loading.
     */
    void onPageStarted();

    /**
     * Invoked when character key down event is invoked and text is selected.
     * 
     * @param keyCode
     */
    void onCharacterDown(char keyCode);

    /**
     * Invoked when public method reloadUrl is called.
     */
    void onReloadChapter();

    /**
     * Invoked when public method goToPreviousChapter is called.
     */    
    void onPreviousChapter();
    
    /**
     * Invoked when public method goToNextChapter is called.
     */
    void onNextChapter();

}
