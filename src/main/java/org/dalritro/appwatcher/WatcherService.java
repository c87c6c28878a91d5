package org.dalritro.appwatcher;

/**
 * The app watcher service under the name the screens import; its statics start the declared
 * org.valvidex.toolkit.appwatcher.WatcherService.
 */
public class WatcherService extends org.valvidex.toolkit.appwatcher.WatcherService {
}
