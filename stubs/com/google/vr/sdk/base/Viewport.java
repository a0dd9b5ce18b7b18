// Stand-in for the Google VR SDK's Viewport (the SDK is served by no registry here): the app only
// receives it in onFinishFrame.
package com.google.vr.sdk.base;

public class Viewport
{
}
