// Stand-in for the camera an ImageAnalysis is attached to (CameraX's CameraInternal), under the name
// the code uses.
package common

interface AnalysisTarget {
    val cameraId: String
}
