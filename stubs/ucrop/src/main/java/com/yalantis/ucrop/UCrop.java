/*
 * Stand-in for the uCrop library (com.yalantis.ucrop), which no registry here serves. Only the
 * members that ProfileActivity and GroupInfoActivity call are present: UCrop.of, withAspectRatio,
 * withMaxResultSize, withOptions, getIntent, getOutput, RESULT_ERROR and the Options setters. The
 * crop itself is done without user interaction by UCropActivity (centre crop, scale, compress).
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class UCrop {
  /** Result code of UCropActivity when the image could not be read or written. */
  public static final int RESULT_ERROR = 96;

  static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
  static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
  static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
  static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
  static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
  static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
  static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

  private final Bundle extras = new Bundle();

  private UCrop(@NonNull Uri source, @NonNull Uri destination) {
    extras.putParcelable(EXTRA_INPUT_URI, source);
    extras.putParcelable(EXTRA_OUTPUT_URI, destination);
  }

  public static UCrop of(@NonNull Uri source, @NonNull Uri destination) {
    return new UCrop(source, destination);
  }

  public UCrop withAspectRatio(float x, float y) {
    extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
    extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
    return this;
  }

  public UCrop withMaxResultSize(int width, int height) {
    extras.putInt(EXTRA_MAX_SIZE_X, width);
    extras.putInt(EXTRA_MAX_SIZE_Y, height);
    return this;
  }

  public UCrop withOptions(@NonNull Options options) {
    extras.putAll(options.getOptionBundle());
    return this;
  }

  public Intent getIntent(@NonNull Context context) {
    return new Intent(context, UCropActivity.class).putExtras(extras);
  }

  /** The Uri of the cropped image in a RESULT_OK intent, else null. */
  @Nullable
  public static Uri getOutput(@NonNull Intent intent) {
    return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
  }

  /** Crop settings. Only format and quality affect this stand-in; the look of the screen is kept. */
  public static class Options {
    static final String EXTRA_COMPRESSION_FORMAT_NAME = "com.yalantis.ucrop.CompressionFormatName";
    static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Bundle optionBundle = new Bundle();

    @NonNull
    public Bundle getOptionBundle() {
      return optionBundle;
    }

    public void setCompressionFormat(@NonNull Bitmap.CompressFormat format) {
      optionBundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
    }

    public void setCompressionQuality(int quality) {
      optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
    }

    public void setHideBottomControls(boolean hide) {
      optionBundle.putBoolean("com.yalantis.ucrop.HideBottomControls", hide);
    }

    public void setFreeStyleCropEnabled(boolean enabled) {
      optionBundle.putBoolean("com.yalantis.ucrop.FreeStyleCrop", enabled);
    }

    public void setCircleDimmedLayer(boolean isCircle) {
      optionBundle.putBoolean("com.yalantis.ucrop.CircleDimmedLayer", isCircle);
    }

    public void setShowCropFrame(boolean show) {
      optionBundle.putBoolean("com.yalantis.ucrop.ShowCropFrame", show);
    }

    public void setShowCropGrid(boolean show) {
      optionBundle.putBoolean("com.yalantis.ucrop.ShowCropGrid", show);
    }

    public void setToolbarTitle(@Nullable String text) {
      optionBundle.putString("com.yalantis.ucrop.UcropToolbarTitleText", text);
    }

    public void setToolbarColor(int color) {
      optionBundle.putInt("com.yalantis.ucrop.ToolbarColor", color);
    }

    public void setStatusBarColor(int color) {
      optionBundle.putInt("com.yalantis.ucrop.StatusBarColor", color);
    }

    public void setActiveControlsWidgetColor(int color) {
      optionBundle.putInt("com.yalantis.ucrop.UcropColorControlsWidgetActive", color);
    }

    public void setRootViewBackgroundColor(int color) {
      optionBundle.putInt("com.yalantis.ucrop.UcropRootViewBackgroundColor", color);
    }

    public void setToolbarWidgetColor(int color) {
      optionBundle.putInt("com.yalantis.ucrop.UcropToolbarWidgetColor", color);
    }
  }
}
