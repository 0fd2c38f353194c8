// Stand-in for CameraX's still-capture request submission (Camera2CameraControlImpl), under the
// name the code uses: the camera its requests go to.
package cameracontrol

import provider.LifecycleCamera

class RequestSubmitter(@JvmField val target: LifecycleCamera)
