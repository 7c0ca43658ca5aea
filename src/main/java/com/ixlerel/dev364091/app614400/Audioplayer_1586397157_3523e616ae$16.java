package com.ixlerel.dev364091.app614400;

final class Audioplayer_1586397157_3523e616ae$16 implements StreamMetadataReader.PlayerListener {
    final Audioplayer_1586397157_3523e616ae this$0;
    final AudioItem val$item;

    Audioplayer_1586397157_3523e616ae$16(Audioplayer_1586397157_3523e616ae activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        Audioplayer_1586397157_3523e616ae.access$3300(this.this$0, this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String sourceHtml, int reason) {
        // Only reasons -3 and -1 keep the source HTML. Other errors leave lastBadHtml as it was.
        if (reason == -3 || reason == -1) {
            this.this$0.lastBadHtml = sourceHtml;
        }
    }
}
