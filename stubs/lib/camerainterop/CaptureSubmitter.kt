// Stand-in for CameraX's camera2-interop request submission (Camera2CameraControl), under the name
// the code uses: the camera its requests go to.
package camerainterop

import provider.LifecycleCamera

class CaptureSubmitter(@JvmField val target: LifecycleCamera)
