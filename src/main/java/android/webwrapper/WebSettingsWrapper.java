package android.webwrapper;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;

/**
 * Forwards every WebSettings call to one replaceable delegate and keeps no settings of its own. A
 * value read back therefore always comes from whichever delegate is current.
 */
public class WebSettingsWrapper extends WebSettings {

    /**
     * Rejects null up front, so the forwarding methods can dereference delegate without checking
     * it.
     */
    public WebSettingsWrapper(@NonNull WebSettings delegate) {
        checkNotNull(delegate);
        this.delegate = delegate;
    }
    @NonNull private WebSettings delegate;
    /**
     * Returns the live delegate, not a copy. Changes made on it directly show through the wrapper
     * but bypass the wrapper's synchronized methods.
     */
    @NonNull public WebSettings getDelegate() {
        return delegate;
    }
    /**
     * Nothing is carried over from the old delegate; later calls simply go to the new one. This
     * method is not synchronized, so it does not wait for synchronized calls in progress.
     */
    public void setDelegate(@NonNull WebSettings delegate) {
        checkNotNull(delegate);
        this.delegate = delegate;
    }
    /**
     * Throws IllegalArgumentException rather than NullPointerException, so the failure reports as
     * a bad argument with this message.
     */
    private void checkNotNull(WebSettings settings){
        if(settings==null){
            throw new IllegalArgumentException("wrapper WebSettings cannot be null");
        }
    }

    // WebSettings methods
    @Override
    public synchronized void setJavaScriptEnabled(boolean flag) {
        // A NullPointerException thrown by the delegate is dropped here, so callers never see it.
        // Every other method lets delegate exceptions through unchanged.
        try {
            delegate.setJavaScriptEnabled(flag);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * TargetApi only quiets lint and makes no version check. Callers must test
     * Build.VERSION.SDK_INT before calling any annotated method on devices below the stated level.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        delegate.setAllowUniversalAccessFromFileURLs(flag);
    }

    /**
     * 16 is the same level as JELLY_BEAN on the neighbouring methods.
     */
    @Override
    @TargetApi(16)
    public void setAllowFileAccessFromFileURLs(boolean flag) {
        delegate.setAllowFileAccessFromFileURLs(flag);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean getAllowUniversalAccessFromFileURLs() {
        return delegate.getAllowUniversalAccessFromFileURLs();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean getAllowFileAccessFromFileURLs() {
        return delegate.getAllowFileAccessFromFileURLs();
    }

    /**
     * Not synchronized, unlike the font, text and storage methods, so it can run alongside them.
     */
    @Override
    public void setSupportZoom(boolean support) {
        delegate.setSupportZoom(support);
    }

    @Override
    public boolean supportZoom() {
        return delegate.supportZoom();
    }

    /**
     * Both this setter and its getter need the API 17 guard.
     */
    @Override
    @TargetApi(17)
    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        delegate.setMediaPlaybackRequiresUserGesture(require);
    }

    @Override
    @TargetApi(17)
    public boolean getMediaPlaybackRequiresUserGesture() {
        return delegate.getMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        delegate.setBuiltInZoomControls(enabled);
    }

    @Override
    public boolean getBuiltInZoomControls() {
        return delegate.getBuiltInZoomControls();
    }
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setDisplayZoomControls(boolean enabled) {
        delegate.setDisplayZoomControls(enabled);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean getDisplayZoomControls() {
        return delegate.getDisplayZoomControls();
    }



    @Override
    public void setAllowFileAccess(boolean allow) {
        delegate.setAllowFileAccess(allow);
    }

    @Override
    public boolean getAllowFileAccess() {
        return delegate.getAllowFileAccess();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAllowContentAccess(boolean allow) {
        delegate.setAllowContentAccess(allow);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean getAllowContentAccess() {
        return delegate.getAllowContentAccess();
    }

    @Override
    public void setLoadWithOverviewMode(boolean overview) {
        delegate.setLoadWithOverviewMode(overview);
    }

    @Override
    public boolean getLoadWithOverviewMode() {
        return delegate.getLoadWithOverviewMode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setEnableSmoothTransition(boolean enable) {
        delegate.setEnableSmoothTransition(enable);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean enableSmoothTransition() {
        return delegate.enableSmoothTransition();
    }

    @Override
    public void setSaveFormData(boolean save) {
        delegate.setSaveFormData(save);
    }

    @Override
    public boolean getSaveFormData() {
        return delegate.getSaveFormData();
    }


    /**
     * The suppression only silences the deprecation warning; the call still reaches the delegate.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void setSavePassword(boolean save) {
        delegate.setSavePassword(save);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean getSavePassword() {
        return delegate.getSavePassword();
    }

    /**
     * synchronized locks this wrapper, not the delegate. These methods exclude each other but not
     * the unsynchronized ones such as setSupportZoom or setCacheMode.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public synchronized void setTextZoom(int textZoom) {
        delegate.setTextZoom(textZoom);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public synchronized int getTextZoom() {
        return delegate.getTextZoom();
    }

    @Override
    public synchronized void setTextSize(TextSize t) {
        delegate.setTextSize(t);
    }

    @Override
    public synchronized TextSize getTextSize() {
        return delegate.getTextSize();
    }

    @Override
    public void setDefaultZoom(ZoomDensity zoom) {
        delegate.setDefaultZoom(zoom);
    }

    @Override
    public ZoomDensity getDefaultZoom() {
        return delegate.getDefaultZoom();
    }

    @Override
    public void setLightTouchEnabled(boolean enabled) {
        delegate.setLightTouchEnabled(enabled);
    }

    @Override
    public boolean getLightTouchEnabled() {
        return delegate.getLightTouchEnabled();
    }

    @Override
    public synchronized void setUseWideViewPort(boolean use) {
        delegate.setUseWideViewPort(use);
    }

    @Override
    public synchronized boolean getUseWideViewPort() {
        return delegate.getUseWideViewPort();
    }

    @Override
    public synchronized void setSupportMultipleWindows(boolean support) {
        delegate.setSupportMultipleWindows(support);
    }

    @Override
    public synchronized boolean supportMultipleWindows() {
        return delegate.supportMultipleWindows();
    }

    @Override
    public synchronized void setLayoutAlgorithm(LayoutAlgorithm l) {
        delegate.setLayoutAlgorithm(l);
    }

    @Override
    public synchronized LayoutAlgorithm getLayoutAlgorithm() {
        return delegate.getLayoutAlgorithm();
    }
    @Override
    public synchronized void setStandardFontFamily(String font) {
        delegate.setStandardFontFamily(font);
    }
    
    @Override
    public synchronized String getStandardFontFamily() {
        return delegate.getStandardFontFamily();
    }
    @Override
    public synchronized void setFixedFontFamily(String font) {
        delegate.setFixedFontFamily(font);
    }
    @Override
    public synchronized String getFixedFontFamily() {
        return delegate.getFixedFontFamily();
    }

    @Override
    public synchronized void setSansSerifFontFamily(String font) {
        delegate.setSansSerifFontFamily(font);
    }

    @Override
    public synchronized String getSansSerifFontFamily() {
        return delegate.getSansSerifFontFamily();
    }

    @Override
    public synchronized void setSerifFontFamily(String font) {
        delegate.setSerifFontFamily(font);
    }
    @Override
    public synchronized String getSerifFontFamily() {
        return delegate.getSerifFontFamily();
    }

    @Override
    public synchronized void setCursiveFontFamily(String font) {
        delegate.setCursiveFontFamily(font);
    }

    @Override
    public synchronized String getCursiveFontFamily() {
        return delegate.getCursiveFontFamily();
    }

    @Override
    public synchronized void setFantasyFontFamily(String font) {
        delegate.setFantasyFontFamily(font);
    }

    @Override
    public synchronized String getFantasyFontFamily() {
        return delegate.getFantasyFontFamily();
    }

    @Override
    public synchronized void setMinimumFontSize(int size) {
        delegate.setMinimumFontSize(size);
    }

    @Override
    public synchronized int getMinimumFontSize() {
        return delegate.getMinimumFontSize();
    }

    @Override
    public synchronized void setMinimumLogicalFontSize(int size) {
        delegate.setMinimumLogicalFontSize(size);
    }

    @Override
    public synchronized int getMinimumLogicalFontSize() {
        return delegate.getMinimumLogicalFontSize();
    }

    @Override
    public synchronized void setDefaultFontSize(int size) {
        delegate.setDefaultFontSize(size);
    }

    @Override
    public synchronized int getDefaultFontSize() {
        return delegate.getDefaultFontSize();
    }

    @Override
    public synchronized void setDefaultFixedFontSize(int size) {
        delegate.setDefaultFixedFontSize(size);
    }

    @Override
    public synchronized int getDefaultFixedFontSize() {
        return delegate.getDefaultFixedFontSize();
    }


    @Override
    public synchronized void setLoadsImagesAutomatically(boolean flag) {
        delegate.setLoadsImagesAutomatically(flag);
    }

    @Override
    public synchronized boolean getLoadsImagesAutomatically() {
        return delegate.getLoadsImagesAutomatically();
    }

    @Override
    public synchronized void setBlockNetworkImage(boolean flag) {
        delegate.setBlockNetworkImage(flag);
    }

    @Override
    public synchronized boolean getBlockNetworkImage() {
        return delegate.getBlockNetworkImage();
    }
    @Override
    public synchronized void setBlockNetworkLoads(boolean flag) {
        delegate.setBlockNetworkLoads(flag);
    }

    @Override
    public synchronized boolean getBlockNetworkLoads() {
        return delegate.getBlockNetworkLoads();
    }


    /**
     * Plugin, database, app cache and geolocation setters are forwarded as given; any path or size
     * rules are the delegate's.
     */
    @Override
    public synchronized void setPluginState(PluginState state) {
        delegate.setPluginState(state);
    }

    @Override
    public synchronized void setDatabasePath(String databasePath) {
        delegate.setDatabasePath(databasePath);
    }

    @Override
    public synchronized void setGeolocationDatabasePath(String databasePath) {
        delegate.setGeolocationDatabasePath(databasePath);
    }


    @Override
    public synchronized void setAppCacheEnabled(boolean flag) {
        delegate.setAppCacheEnabled(flag);
    }

    @Override
    public synchronized void setAppCachePath(String appCachePath) {
        delegate.setAppCachePath(appCachePath);
    }

    @Override
    public synchronized void setAppCacheMaxSize(long appCacheMaxSize) {
        delegate.setAppCacheMaxSize(appCacheMaxSize);
    }

    @Override
    public synchronized void setDatabaseEnabled(boolean flag) {
        delegate.setDatabaseEnabled(flag);
    }

    @Override
    public synchronized void setDomStorageEnabled(boolean flag) {
        delegate.setDomStorageEnabled(flag);
    }

    @Override
    public synchronized boolean getDomStorageEnabled() {
        return delegate.getDomStorageEnabled();
    }

    @Override
    public synchronized String getDatabasePath() {
        return delegate.getDatabasePath();
    }

    @Override
    public synchronized boolean getDatabaseEnabled() {
        return delegate.getDatabaseEnabled();
    }

    @Override
    public synchronized void setGeolocationEnabled(boolean flag) {
        delegate.setGeolocationEnabled(flag);
    }

    @Override
    public synchronized boolean getJavaScriptEnabled() {
        return delegate.getJavaScriptEnabled();
    }

    @Override
    public synchronized PluginState getPluginState() {
        return delegate.getPluginState();
    }



    @Override
    public synchronized void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        delegate.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    @Override
    public synchronized boolean getJavaScriptCanOpenWindowsAutomatically () {
        return delegate.getJavaScriptCanOpenWindowsAutomatically();
    }

    @Override
    public synchronized void setDefaultTextEncodingName(String encoding) {
        delegate.setDefaultTextEncodingName(encoding);
    }

    @Override
    public synchronized String getDefaultTextEncodingName() {
        return delegate.getDefaultTextEncodingName();
    }

    @Override
    public synchronized void setUserAgentString(String ua) {
        delegate.setUserAgentString(ua);
    }

    @Override
    public synchronized String getUserAgentString() {
        return delegate.getUserAgentString();
    }

    @Override
    public void setNeedInitialFocus(boolean flag) {
        delegate.setNeedInitialFocus(flag);
    }

    @Override
    public synchronized void setRenderPriority(RenderPriority priority) {
        delegate.setRenderPriority(priority);
    }
    /**
     * The mode int is passed through unchecked; range handling is left to the delegate.
     */
    @Override
    public void setCacheMode(int mode){
        delegate.setCacheMode(mode);
    }
    @Override
    public int getCacheMode(){
        return delegate.getCacheMode();
    }


    /**
     * The mode int is forwarded without validation and needs the Lollipop guard.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setMixedContentMode(int mode) {
        delegate.setMixedContentMode(mode);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int getMixedContentMode() {
        return delegate.getMixedContentMode();
    }


    /**
     * M is the highest level required in this class; these two calls need the same SDK guard as
     * the other annotated methods.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void setOffscreenPreRaster (boolean enabled) {
        delegate.setOffscreenPreRaster(enabled);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean getOffscreenPreRaster () {
        return delegate.getOffscreenPreRaster();
    }

    // Abstract in API 35 as well.

    @Override
    public void setAcceptThirdPartyCookies(boolean flag) {
        delegate.setAcceptThirdPartyCookies(flag);
    }

    @Override
    public boolean getAcceptThirdPartyCookies() {
        return delegate.getAcceptThirdPartyCookies();
    }

    @Override
    public void setDisabledActionModeMenuItems(int value) {
        delegate.setDisabledActionModeMenuItems(value);
    }

    @Override
    public int getDisabledActionModeMenuItems() {
        return delegate.getDisabledActionModeMenuItems();
    }

    @Override
    public void setNavDump(boolean flag) {
        delegate.setNavDump(flag);
    }

    @Override
    public boolean getNavDump() {
        return delegate.getNavDump();
    }

    @Override
    public void setPluginsEnabled(boolean flag) {
        delegate.setPluginsEnabled(flag);
    }

    @Override
    public boolean getPluginsEnabled() {
        return delegate.getPluginsEnabled();
    }

    @Override
    public void setSafeBrowsingEnabled(boolean flag) {
        delegate.setSafeBrowsingEnabled(flag);
    }

    @Override
    public boolean getSafeBrowsingEnabled() {
        return delegate.getSafeBrowsingEnabled();
    }

    @Override
    public void setUseWebViewBackgroundForOverscrollBackground(boolean flag) {
        delegate.setUseWebViewBackgroundForOverscrollBackground(flag);
    }

    @Override
    public boolean getUseWebViewBackgroundForOverscrollBackground() {
        return delegate.getUseWebViewBackgroundForOverscrollBackground();
    }

    @Override
    public void setUserAgent(int value) {
        delegate.setUserAgent(value);
    }

    @Override
    public int getUserAgent() {
        return delegate.getUserAgent();
    }

    @Override
    public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean flag) {
        delegate.setVideoOverlayForEmbeddedEncryptedVideoEnabled(flag);
    }

    @Override
    public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() {
        return delegate.getVideoOverlayForEmbeddedEncryptedVideoEnabled();
    }
}
