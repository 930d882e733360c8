// Stand-in for Fresco's ImageInfo: only a type argument here; the stand-in passes no info.
package com.facebook.imagepipeline.image;

public interface ImageInfo {
}
