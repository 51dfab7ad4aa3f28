// Stands in for the media creation library's ExtraCropModeParams (crop options, sent as JSON).
package com.jalnelix.android.lib.media.state.params;

public class ExtraCropModeParams {
    private boolean hasCrop = true;
    private boolean singleCropMode;
    private int singleTabIndex;
    private boolean circleCrop;
    private int cropMode;

    public boolean isHasCrop() { return hasCrop; }
    public void setHasCrop(boolean hasCrop) { this.hasCrop = hasCrop; }
    public boolean isSingleCropMode() { return singleCropMode; }
    public void setSingleCropMode(boolean singleCropMode) { this.singleCropMode = singleCropMode; }
    public int getSingleTabIndex() { return singleTabIndex; }
    public void setSingleTabIndex(int singleTabIndex) { this.singleTabIndex = singleTabIndex; }
    public boolean isCircleCrop() { return circleCrop; }
    public void setCircleCrop(boolean circleCrop) { this.circleCrop = circleCrop; }
    public int getCropMode() { return cropMode; }
    public void setCropMode(int cropMode) { this.cropMode = cropMode; }
}
