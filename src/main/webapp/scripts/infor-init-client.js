/*
 * Reloads the start page with the application id that the server handed out in startupParams.
 */
function doReLoad() {
    var url = window.location.href;
    var hash = url.indexOf('#');
    if (hash >= 0) {
        url = url.substring(0, hash);
    }
    url += (url.indexOf('?') < 0 ? '?' : '&') + 'applicationId=' + encodeURIComponent(startupParams.applicationId);
    window.location.replace(url);
}
