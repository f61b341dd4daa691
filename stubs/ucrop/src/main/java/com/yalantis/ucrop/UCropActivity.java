/*
 * Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity), which no registry here
 * serves. It shows no editor: it reads the source Uri, crops the image's centre to the requested
 * aspect ratio, scales it down to the max result size, writes it to the destination Uri in the
 * requested format and quality, and returns RESULT_OK with the output Uri, or UCrop.RESULT_ERROR
 * when the source cannot be read or the destination written.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent in = getIntent();
    Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    Uri dest = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
    try {
      crop(in, source, dest);
      setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, dest));
    } catch (Exception e) {
      setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
    }
    finish();
  }

  private void crop(Intent in, Uri source, Uri dest) throws IOException {
    if (source == null || dest == null) throw new IOException("missing source or destination");
    Bitmap src;
    try (InputStream is = getContentResolver().openInputStream(source)) {
      src = is == null ? null : BitmapFactory.decodeStream(is);
    }
    if (src == null) throw new IOException("cannot decode " + source);
    int w = src.getWidth();
    int h = src.getHeight();
    float ax = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
    float ay = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
    // Centre crop: the side that is too long for the ratio is cut evenly on both ends.
    int cw = w;
    int ch = h;
    if (ax > 0 && ay > 0) {
      if ((float) w / h > ax / ay) cw = Math.max(1, Math.round(h * ax / ay));
      else ch = Math.max(1, Math.round(w * ay / ax));
    }
    // Scales down (never up) so both sides fit the max size, keeping the ratio.
    int maxW = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
    int maxH = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
    float scale = 1f;
    if (maxW > 0 && cw > maxW) scale = Math.min(scale, (float) maxW / cw);
    if (maxH > 0 && ch > maxH) scale = Math.min(scale, (float) maxH / ch);
    Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
    if (scale < 1f) {
      out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(cw * scale)),
          Math.max(1, Math.round(ch * scale)), true);
    }
    String formatName = in.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
    Bitmap.CompressFormat format =
        formatName == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
    int quality = in.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
    try (OutputStream os = getContentResolver().openOutputStream(dest)) {
      if (os == null || !out.compress(format, quality, os)) {
        throw new IOException("cannot write " + dest);
      }
    }
  }
}
