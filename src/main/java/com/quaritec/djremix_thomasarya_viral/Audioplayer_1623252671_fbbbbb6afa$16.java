package com.quaritec.djremix_thomasarya_viral;

/**
 * Track is captured at construction so each response and status call is tied to the item that was
 * requested.
 */
final class Audioplayer_1623252671_fbbbbb6afa$16
    implements TrackRequest.Listener
{
    final Audioplayer_1623252671_fbbbbb6afa this$0;
    final AudioItem track;

    @Override
    public final void onResponse(TrackResponse response)
    {
        Audioplayer_1623252671_fbbbbb6afa.access$3300(this$0, track, response);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only the messages for codes -3 and -1 are kept.
        if (i == -3 || i == -1)
        {
            // Other codes leave the previous statusMessage unchanged.
            this$0.statusMessage = s;
        }
    }

    Audioplayer_1623252671_fbbbbb6afa$16(Audioplayer_1623252671_fbbbbb6afa audioplayer_1623252671_fbbbbb6afa, AudioItem audioitem)
    {
        this$0 = audioplayer_1623252671_fbbbbb6afa;
        track = audioitem;
    }
}
