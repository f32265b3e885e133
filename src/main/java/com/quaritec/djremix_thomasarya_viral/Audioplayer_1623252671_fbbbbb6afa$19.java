package com.quaritec.djremix_thomasarya_viral;

import android.widget.Toast;

final class Audioplayer_1623252671_fbbbbb6afa$19
    implements Runnable
{
    final Audioplayer_1623252671_fbbbbb6afa this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1623252671_fbbbbb6afa$19(Audioplayer_1623252671_fbbbbb6afa audioplayer_1623252671_fbbbbb6afa)
    {
        this$0 = audioplayer_1623252671_fbbbbb6afa;
    }
}
