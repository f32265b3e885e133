package com.quaritec.djremix_thomasarya_viral;

final class Audioplayer_1623252671_fbbbbb6afa$17
    implements TrackInfoListener
{
    final Audioplayer_1623252671_fbbbbb6afa this$0;
    final AudioItem track;

    @Override
    public final void onTrackInfoReceived(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1623252671_fbbbbb6afa.access$5300(this$0);
        this$0.infoTitle = track.title;
        if (info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, with or without info.
        this$0.infoComment = "";
        this$0.infoDescription = track.description;
        Audioplayer_1623252671_fbbbbb6afa.access$5100(this$0);
        // The flag is set before dialog 2 is shown.
        this$0.trackInfoShown = true;
        Audioplayer_1623252671_fbbbbb6afa.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1623252671_fbbbbb6afa$17(Audioplayer_1623252671_fbbbbb6afa audioplayer_1623252671_fbbbbb6afa, AudioItem audioitem)
    {
        this$0 = audioplayer_1623252671_fbbbbb6afa;
        track = audioitem;
    }
}
