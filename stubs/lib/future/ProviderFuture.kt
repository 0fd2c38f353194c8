// Stand-in for the ListenableFuture<ProcessCameraProvider> that ProcessCameraProvider.getInstance
// returns, under the name the code uses. Its value is a provider.CameraProvider.
package future

import futures.SafeFuture

class ProviderFuture : SafeFuture()
