package com.quaritec.djremix_thomasarya_viral;

/**
 * Same result as receiving null info: only title and description come from the track, and the
 * other fields are blanked.
 */
final class Audioplayer_1623252671_fbbbbb6afa$18
    implements Runnable
{
    final Audioplayer_1623252671_fbbbbb6afa this$0;
    final AudioItem track;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1623252671_fbbbbb6afa.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, unlike in the info callback.
        Audioplayer_1623252671_fbbbbb6afa.access$5500(this$0);
        this$0.infoTitle = track.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = track.description;
        Audioplayer_1623252671_fbbbbb6afa.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1623252671_fbbbbb6afa$18(Audioplayer_1623252671_fbbbbb6afa audioplayer_1623252671_fbbbbb6afa, AudioItem audioitem)
    {
        this$0 = audioplayer_1623252671_fbbbbb6afa;
        track = audioitem;
    }
}
