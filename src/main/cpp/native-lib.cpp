// The image effects of MainActivity. Each works in place on the bytes of an ARGB_8888 bitmap as
// copyPixelsToBuffer gives them: width x height pixels of 4 bytes, the colour first, alpha last.
// Alpha is kept as it is.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstring>
#include <vector>

namespace {

typedef unsigned char byte;

// Bilinear sample of the colour of src at (x, y), clamped to the image, into out.
void sample(const byte *src, int width, int height, float x, float y, byte *out) {
    x = std::min(std::max(x, 0.0f), (float) (width - 1));
    y = std::min(std::max(y, 0.0f), (float) (height - 1));
    int x0 = (int) x, y0 = (int) y;
    int x1 = std::min(x0 + 1, width - 1), y1 = std::min(y0 + 1, height - 1);
    float fx = x - x0, fy = y - y0;
    const byte *p00 = src + 4 * (y0 * width + x0), *p01 = src + 4 * (y0 * width + x1);
    const byte *p10 = src + 4 * (y1 * width + x0), *p11 = src + 4 * (y1 * width + x1);
    for (int c = 0; c < 3; c++) {
        float top = p00[c] + (p01[c] - p00[c]) * fx;
        float bottom = p10[c] + (p11[c] - p10[c]) * fx;
        out[c] = (byte) (top + (bottom - top) * fy + 0.5f);
    }
}

int luminance(const byte *p) {
    return (77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8;
}

// Drags the picture under (cx, cy) by (sx, sy): each pixel within radius samples src, moved back
// by the step times a weight that falls smoothly from 1 at the center to 0 at the radius.
// Afterwards src takes the changed pixels too.
void dragStep(byte *pixels, byte *src, int width, int height, float cx, float cy, float sx, float sy, float radius) {
    int left = std::max(0, (int) (cx - radius)), right = std::min(width - 1, (int) (cx + radius) + 1);
    int top = std::max(0, (int) (cy - radius)), bottom = std::min(height - 1, (int) (cy + radius) + 1);
    if (left > right || top > bottom) return;
    float r2 = radius * radius;
    for (int y = top; y <= bottom; y++) {
        for (int x = left; x <= right; x++) {
            float d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (d2 >= r2) continue;
            float t = 1.0f - d2 / r2;
            float weight = t * t;
            sample(src, width, height, x - weight * sx, y - weight * sy, pixels + 4 * (y * width + x));
        }
    }
    for (int y = top; y <= bottom; y++) {
        size_t offset = 4 * ((size_t) y * width + left);
        memcpy(src + offset, pixels + offset, 4 * (right - left + 1));
    }
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_com_welsalio_funnyFace_MainActivity_convert2Grey(JNIEnv *env, jobject, jbyteArray pixelArray, jint width, jint height) {
    byte *pixels = (byte *) env->GetByteArrayElements(pixelArray, nullptr);
    for (long i = 0; i < (long) width * height; i++) {
        byte *p = pixels + 4 * i;
        p[0] = p[1] = p[2] = (byte) luminance(p);
    }
    env->ReleaseByteArrayElements(pixelArray, (jbyte *) pixels, 0);
}

// Dark lines where the grey of the photo has edges (the size of its Sobel gradient), white
// elsewhere.
extern "C" JNIEXPORT void JNICALL
Java_com_welsalio_funnyFace_MainActivity_convert2Line(JNIEnv *env, jobject, jbyteArray pixelArray, jint width, jint height) {
    byte *pixels = (byte *) env->GetByteArrayElements(pixelArray, nullptr);
    std::vector<int> grey((size_t) width * height);
    for (size_t i = 0; i < grey.size(); i++) grey[i] = luminance(pixels + 4 * i);
    for (int y = 0; y < height; y++) {
        int up = std::max(y - 1, 0) * width, row = y * width, down = std::min(y + 1, height - 1) * width;
        for (int x = 0; x < width; x++) {
            int l = std::max(x - 1, 0), r = std::min(x + 1, width - 1);
            int gx = grey[up + r] + 2 * grey[row + r] + grey[down + r] - grey[up + l] - 2 * grey[row + l] - grey[down + l];
            int gy = grey[down + l] + 2 * grey[down + x] + grey[down + r] - grey[up + l] - 2 * grey[up + x] - grey[up + r];
            byte *p = pixels + 4 * ((size_t) row + x);
            p[0] = p[1] = p[2] = (byte) (255 - std::min(255, std::abs(gx) + std::abs(gy)));
        }
    }
    env->ReleaseByteArrayElements(pixelArray, (jbyte *) pixels, 0);
}

// The stroke's points are in bitmap pixels; the picture under the finger follows the stroke
// segment after segment, in steps of at most a quarter of the finger's radius so that the warp
// never folds over.
extern "C" JNIEXPORT void JNICALL
Java_com_welsalio_funnyFace_MainActivity_processMove(JNIEnv *env, jobject, jbyteArray pixelArray, jint width, jint height,
                                                    jintArray xArray, jintArray yArray, jint numberPoints, jfloat pressure) {
    float radius = 0.08f * std::max(width, height) * pressure;
    if (radius < 1 || numberPoints < 2) return;
    byte *pixels = (byte *) env->GetByteArrayElements(pixelArray, nullptr);
    jint *xs = env->GetIntArrayElements(xArray, nullptr);
    jint *ys = env->GetIntArrayElements(yArray, nullptr);
    std::vector<byte> src(pixels, pixels + 4 * (size_t) width * height);
    for (int i = 1; i < numberPoints; i++) {
        float dx = (float) (xs[i] - xs[i - 1]), dy = (float) (ys[i] - ys[i - 1]);
        int steps = (int) std::ceil(std::sqrt(dx * dx + dy * dy) / (radius * 0.25f));
        for (int s = 1; s <= steps; s++)
            dragStep(pixels, src.data(), width, height, xs[i - 1] + dx * s / steps, ys[i - 1] + dy * s / steps,
                     dx / steps, dy / steps, radius);
    }
    env->ReleaseIntArrayElements(xArray, xs, JNI_ABORT);
    env->ReleaseIntArrayElements(yArray, ys, JNI_ABORT);
    env->ReleaseByteArrayElements(pixelArray, (jbyte *) pixels, 0);
}

// inRadius is where the fingers ended, outRadius where they started, both around the center: the
// ring at outRadius moves to inRadius, the picture inside scales with it, and from inRadius to
// twice the larger radius the change fades out.
extern "C" JNIEXPORT void JNICALL
Java_com_welsalio_funnyFace_MainActivity_processSqueeze(JNIEnv *env, jobject, jbyteArray pixelArray, jint width, jint height,
                                                       jint centerX, jint centerY, jint inRadius, jint outRadius) {
    float reach = 2.0f * std::max(inRadius, outRadius);
    byte *pixels = (byte *) env->GetByteArrayElements(pixelArray, nullptr);
    std::vector<byte> src(pixels, pixels + 4 * (size_t) width * height);
    int left = std::max(0, (int) (centerX - reach)), right = std::min(width - 1, (int) (centerX + reach));
    int top = std::max(0, (int) (centerY - reach)), bottom = std::min(height - 1, (int) (centerY + reach));
    for (int y = top; y <= bottom; y++) {
        for (int x = left; x <= right; x++) {
            float dx = (float) (x - centerX), dy = (float) (y - centerY);
            float d = std::sqrt(dx * dx + dy * dy);
            if (d >= reach) continue;
            float s = d <= inRadius ? d * outRadius / inRadius
                                    : outRadius + (d - inRadius) * (reach - outRadius) / (reach - inRadius);
            float scale = d > 0 ? s / d : 0;
            sample(src.data(), width, height, centerX + dx * scale, centerY + dy * scale, pixels + 4 * ((size_t) y * width + x));
        }
    }
    env->ReleaseByteArrayElements(pixelArray, (jbyte *) pixels, 0);
}
