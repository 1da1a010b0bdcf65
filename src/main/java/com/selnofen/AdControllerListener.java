/*
 * Implemented by AdController itself, which forwards each of these callbacks unchanged to an outer
 * listener of the same kind.
 */
package com.selnofen;

/**
 * Callbacks of an ad controller: the parsed data, the loaded material (its width / height), the
 * countdown ticks and the end of the ad.
 */
public interface AdControllerListener<T> {

    public void onReceiveData(T bindAdResponse);

    public void onReceiveMaterial(float aspectRatio);

    public void onFinish(String description);

    public void onTick(int secondsUntilFinished);
}
