/*
 * An event that carries an array of volume samples. A null array becomes a shared empty array, so
 * getModels never returns null. It returns the stored array itself.
 */
package com.obvora.event;

import com.obvora.model.VolumeSample;

public class ModelArrayEvent extends BaseEvent {

    private static final VolumeSample[] EMPTY_MODELS = new VolumeSample[0];
    private VolumeSample[] models;

    public ModelArrayEvent(String name, VolumeSample[] models) {
        super(name);
        this.models = models == null ? EMPTY_MODELS : models;
    }

    public VolumeSample[] getModels() {
        return models;
    }
}
