/*
 * No-op listener for any response type, for places that need a listener but do not use its
 * callbacks.
 */
package com.selnofen;

public class EmptyAdListener<T> implements AdControllerListener<T> {

    @Override
    public void onReceiveData(T bindAdResponse) {

    }

    @Override
    public void onReceiveMaterial(float aspectRatio) {

    }

    @Override
    public void onFinish(String description) {

    }

    @Override
    public void onTick(int secondsUntilFinished) {

    }


}
