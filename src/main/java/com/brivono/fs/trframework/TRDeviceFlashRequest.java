package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A request to flash the images of a {@link TRFirmwareSet} to a {@link TRDevice}.<br/><br/>
 *
 * Every image of the firmware set has an entry in the {@link #getImagesToFlash() list} of
 * selections, paired by index. Images are selected or deselected with
 * {@link #toggleImageSelection(int, boolean)}; at least one image must be selected for the
 * request to be valid.
 */
public final class TRDeviceFlashRequest extends DKOperationRequest {

    /**
     * The stage a flash request has reached.
     */
    public enum State { NotStarted, Prepare, FlashImages, Finish, Complete }

    // Internal Implementation //////////////////////////////////////////////////////

    public final void initialize() {
        // Set default timeouts and one unselected entry per image
        overallTimeoutMs = 300000;
        // Defaults are 20000 ms (20 s) per step and, set just above, 300000 ms (5 minutes)
        // overall.
        stepTimeoutMs = 20000;
        // Clearing first makes initialize repeatable. A later call resizes the selections to the
        // current image count and drops earlier choices.
        imageSelections.clear();
        // With no firmware set or no image list the selections stay empty, and validateInputs then
        // always reports that no images are selected.
        if (firmwareSet != null) {
            ArrayList<TRFirmwareImage> firmwareImages = firmwareSet.getImages();
            if (firmwareImages != null) {
                for (int i = 0; i < firmwareImages.size(); i++) {
                    // Every image starts deselected, so the caller must select at least one with
                    // toggleImageSelection.
                    imageSelections.add(false);
                }
            }
        }
    }

    /**
     * Whether the request is in progress
     */
    public boolean inProgress;

    /**
     * Gets whether the request is in progress
     */
    public final synchronized boolean isInProgress() {
        return inProgress;
    }

    /**
     * The set of firmware images to be flashed to the device.
     */
    public TRFirmwareSet firmwareSet;

    /**
     * Progress of the flash operation.
     */
    public final ArrayList<TRFlashImageProgress> imageProgressList = new ArrayList<>();

    /**
     * Whether each image of the firmware set will be flashed, paired by index with
     * {@link TRFirmwareSet#getImages()}.
     * */
    public final ArrayList<Boolean> imageSelections = new ArrayList<>();

    /**
     * Overall timeout of the operation in milliseconds.
     */
    public long overallTimeoutMs ;

    /**
     * Timeout of a single step in milliseconds.
     */
    public long stepTimeoutMs ;

    /**
     * Results of the flash operation.
     */
    public final ArrayList<Object> flashResults = new ArrayList<>();

    /**
     * The stage this flash request has reached.
     */
    public State state;

    /**
     * The set of firmware images to be flashed to the device.
     */
    public TRFirmwareSet getFirmwareSet() { return firmwareSet; }

    /**
     * Progress of the flash operation.
     */
    public ArrayList<TRFlashImageProgress> getImageProgress() { return imageProgressList; }

    /**
     * A copy of the selections of the images to flash, paired by index with
     * {@link TRFirmwareSet#getImages()}. An image is flashed if its value is <code>true</code>.
     * */
    @NonNull public ArrayList<Boolean> getImagesToFlash() {
        // A copy is returned, so editing it does not change the request; use toggleImageSelection
        // instead.
        return new ArrayList<>(imageSelections);
    }

    /**
     * The stage this flash request has reached.
     * @see TRDeviceFlashRequest#state
     */
    public State getState() { return state; }


    // Construction /////////////////////////////////////////////////////////////

    public TRDeviceFlashRequest(TRFirmwareSet firmwareSet, TRDevice device, DKOperationAuthentication deviceAuthentication) {
        super(device, deviceAuthentication);
        this.firmwareSet = firmwareSet;
        // Must run after firmwareSet is assigned, because the selections are sized from its
        // images.
        initialize();
    }

    @Deprecated
    @NonNull
    public static TRDeviceFlashRequest requestWithFirmwareSet(@NonNull TRFirmwareSet firmwareSet, @NonNull TRDevice device) {
        // The no-arg constructor sees no firmware set, so initialize is called again below once
        // firmwareSet is assigned.
        TRDeviceFlashRequest request = new TRDeviceFlashRequest();
        request.device = device;
        request.firmwareSet = firmwareSet;
        request.initialize();
        return request;
    }

    /**
     * Allocates a new TRDeviceFlashRequest with the provided {@link TRFirmwareSet}
     * and {@link TRDevice}.
     * @param firmwareSet
     * The {@link TRFirmwareSet} whose images should be flashed.
     * @param device
     * The {@link TRDevice} where the firmware images should be updated.
     * @param deviceAuthentication
     * The authentication used for the device.
     */
    @NonNull
    public static TRDeviceFlashRequest requestWithFirmwareSet(
            @NonNull TRFirmwareSet firmwareSet,
            @NonNull TRDevice device,
            @NonNull DKOperationAuthentication deviceAuthentication) {
        return new TRDeviceFlashRequest(firmwareSet, device, deviceAuthentication);
    }

    /**
     * Allocates a new TRDeviceFlashRequest without a firmware set or device, using the default timeouts.
     */
    public TRDeviceFlashRequest() {
        // No firmware set exists yet, so only the timeouts take effect and the selections stay
        // empty.
        super(null, null);
        initialize();
    }

    // Parcelable ///////////////////////////////////////////////////////////////

    @Override
    public int describeContents() { return 0; }
    public static final FlashRequestCodec CODEC = new FlashRequestCodec();
    @Override
    public void writeToParcel(Parcel dest, int flags) { CODEC.write(this, dest); }
    public static final Parcelable.Creator<TRDeviceFlashRequest> CREATOR = new ParcelFactory(5);

    // Public Methods ///////////////////////////////////////////////////////////

    /**
     * Allows a flash request to be selected or deselected (added or removed from the list of
     * firmware to flash). To be flashed, a firmware image must be marked as <code>true</code> at the
     * provided index.
     * @param index the index to mark
     * @param addFirmwareToFlash whether to add (true) or remove (false) an individual item from the list
     *                           of images to flash
     */
    public void toggleImageSelection(int index, boolean addFirmwareToFlash) {
        // Negative or out-of-range indices are ignored; no entry is added and no error is raised.
        if (index >= 0 && index < imageSelections.size()) {
            imageSelections.set(index, addFirmwareToFlash);
        }
    }

    /**
     * Checks that at least one firmware image is selected, then applies the checks of
     * {@link DKOperationRequest}.
     */
    @Override
    @Nullable
    public TRError validateInputs() {
        boolean flashEnabled = false;
        for (Boolean b : imageSelections) {
            // Null entries count as deselected; the null check avoids an unboxing exception.
            if ((b != null) && (b)) {
                flashEnabled = true;
                break;
            }
        }

        // Checked before the base checks, so an empty selection reports this error even when the
        // base checks would also fail.
        if (!flashEnabled) {
            return TRError.invalidInput("request", "No firmware images selected");
        }
        return super.validateInputs();
    }
}
