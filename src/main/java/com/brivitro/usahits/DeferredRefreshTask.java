/*
 * Reloads the parent's playlist first, then refreshes its view, so the view draws the reloaded
 * data.
 */
package com.brivitro.usahits;

class DeferredRefreshTask implements Runnable {
    final PlaylistHost owner;

    DeferredRefreshTask(PlaylistHost host) {
        this.owner = host;
    }

    @Override
    public void run() {
        this.owner.parent.reloadPlaylist();
        this.owner.parent.refreshView();
    }
}
