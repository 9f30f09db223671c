package canon.sdk.rendering;

/**
 * Callback of SVG rendering.
 */
public interface SVGRendererCallback {
  /**
   * Receives the job identifier once rendering completes.
   */
  void onSuccess(String jobId);
  void onFailure(String errorString);
}
