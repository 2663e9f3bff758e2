/*
 * Handles Radio122207_PlaylistManager's broadcasts, which carry no playlist themselves: the list
 * is taken from the manager's static getCurrentPlaylist. LOADED and EXPANDED both adopt that list
 * into the activity with repeat reset to OFF and the previous shuffle mode kept, align it with the
 * service through syncPlaylist and refresh the list view; LOADED also saves it and refreshes the
 * now-playing controls, while EXPANDED ends the refresh progress. NOT_LOADED starts an expansion
 * instead, and an ERROR with status ERROR_EXPANDING also ends the progress. The activity registers
 * it in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122207$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio122207 activity;


    public Radio122207$PlaylistManagerReceiver(Radio122207 activityIn)
    {
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed against the old list, before activity.playlist is replaced; unlike
            // activity.isPlayingPlaylist, a bound service with no playlist counts as playing this
            // one.
            boolean isPlayingPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameList(
                            activity.playlist));

            // Read before the list is replaced, so the new list keeps the mode of the old one, or
            // the service's mode when there was no old list.
            PlaylistMode mode = activity.getPlaylistMode();
            RepeatMode repeatMode = RepeatMode.OFF;

            // A null result skips the whole handoff.
            Playlist loadedPlaylist = Radio122207_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                syncPlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                // LOADED writes the adopted list back through savePlaylist; EXPANDED does not,
                // since expandPlaylist already asked the manager to save after expanding.
                activity.savePlaylist();

                if (isPlayingPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.updateNowPlayingUi();

                // A service found paused on this list gets the blinking time the Paused broadcast
                // would have started.
                boolean wasPaused = activity.audioService != null && activity.isPlayingPlaylist() &&
                    activity.audioService.getState() == PlaybackState.Paused;

                if (wasPaused)
                {

                    if (activity.progressTicker != null)
                    {
                        activity.progressTicker.startBlinking();
                    }
                }
            }
        }
        else if ("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            activity.expandPlaylist();
        }
        else if ("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same handoff as PLAYLIST_LOADED, without saving or the now-playing refresh.
            boolean isPlayingPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSameList(activity.playlist));

            PlaylistMode mode = activity.getPlaylistMode();
            RepeatMode repeatMode = RepeatMode.OFF;

            Playlist loadedPlaylist = Radio122207_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                syncPlaylist(activity.playlist);

                activity.refreshList(activity.getListView());

                if (isPlayingPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Runs whether or not a playlist was available, so a failed handoff still ends the
            // progress.
            activity.hideRefreshProgress();


        }
        else if ("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.brivitro.usahits.Radio122207.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String errorName =
                intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");

            // A missing status is ignored; a status name that is not a PlaylistStatus constant
            // makes valueOf throw.
            if (errorName != null)
            {
                PlaylistStatus error = PlaylistStatus.valueOf(errorName);

                switch (error)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gives dstList to the bound service after carrying over the service's current track and
     * playback state. When the service holds a different list (not isSameList) it returns without
     * handing dstList over; when the service has no list, dstList is handed over unchanged. At
     * both call sites activity.playlist is dstList, so the isIdentical test compares the service's
     * list with the new one.
     */
    private void syncPlaylist(Playlist dstList)
    {
        if (activity.audioService != null && dstList != null)
        {
            Playlist srcList = activity.audioService.getPlaylist();

            if (srcList != null)
            {
                Playlist.validate();

                if (!srcList.isIdentical(activity.playlist))
                {
                    if (!srcList.isSameList(dstList))
                    {
                        return;
                    }

                    // The service list's index is kept when it still points at the item the
                    // service plays; otherwise the playing item is searched for in dstList, first
                    // as an item and then by URI. For example, if index 4 of the service list
                    // holds the playing item, index 4 is set on dstList; if it does not and the
                    // item sits at 2 in dstList, index 2 is set.
                    int currentIndex = srcList.getCurrentIndex();

                    // Find the service's current track in the new list
                    if (currentIndex == -1 ||
                        !AudioItem.isSame(srcList.getItem(currentIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = activity.audioService.getCurrentItem();

                        if (serviceTrack != null)
                        {
                            currentIndex = dstList.indexOf(serviceTrack);

                            if (currentIndex == -1)
                            {
                                currentIndex = dstList.indexOfUri(serviceTrack.getUri());
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not valid for dstList, such as -1 when the track was not found,
                    // leaves its current index unchanged.
                    if (dstList.isValidIndex(currentIndex))
                    {
                        dstList.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the two lists are identical.
                dstList.setPlaybackState(activity.audioService.getState());
            }

            activity.audioService.setPlaylist(dstList);
            activity.audioService.refreshPlaylist();
        }
    }

}
