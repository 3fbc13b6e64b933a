/*
 * The same class serves two paths: Gson reads it from the server with its nested repetitions, and
 * it is written back to JSON for storage. Callers fill it through the setters before storing it.
 * Summary results are strings, per-repetition results are lists of doubles, and trainingRep can
 * only be filled by parsing.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A training set with its results: listed by the server under "userdetail" (with its
 * repetitions), and stored locally as JSON until it can be sent. The per-rep lists are held only
 * for a set saved offline.
 */
public class TrainingDataModel {
    /**
     * Only a getter exists, so id gets its value only from parsed JSON; a set built through the
     * setters keeps it null.
     */
    private String id;
    /**
     * The user id and the coach id are separate fields; either can be written before the set is
     * stored.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("coach_id")
    private String coachId;
    @SerializedName("first_name")
    private String firstName;
    /**
     * The date is kept as text; no format is checked or parsed here.
     */
    @SerializedName("set_date")
    private String setDate;
    /**
     * Both the exercise text and its id (exercise_id) are kept; nothing here ties one to the
     * other.
     */
    private String exercise;
    @SerializedName("exercise_id")
    private String exerciseId;
    private String comment;
    /**
     * isPublic, inertia, vas and eps have no annotation, so their JSON keys are the field names
     * exactly, e.g. "isPublic", unlike the snake_case keys around them.
     */
    private String isPublic;
    private String inertia;
    private String vas;
    private String eps;
    @SerializedName("ble_device")
    private String bleDevice;
    /**
     * Weight and its unit are text here, while ServerUserModel holds the same data as ints.
     */
    private String weight;
    @SerializedName("weight_unit")
    private String weightUnit;
    /**
     * Each list is read and written as a JSON array of numbers under its field name; Double
     * elements are boxed, so a null entry in the array stays null and throws only if a caller
     * unboxes it.
     */
    private ArrayList<Double> duration;
    private ArrayList<Double> powerAvg;
    private ArrayList<Double> powerCon;
    private ArrayList<Double> powerEcc;
    private ArrayList<Double> peakSpeed;
    /**
     * The same rep_range and rep_force keys hold single strings in TrainingRepModel and lists
     * here, so the two classes cannot read each other's JSON for these keys.
     */
    @SerializedName("rep_range")
    private ArrayList<Double> repRange;
    @SerializedName("rep_force")
    private ArrayList<Double> repForce;
    /**
     * The summary values are strings; Gson reads a JSON number into a String field as its text, so
     * a value sent as 12.5 is kept as "12.5".
     */
    @SerializedName("avg_power")
    private String avgPower;
    @SerializedName("concentric_peak_power")
    private String concentricPeakPower;
    @SerializedName("eccentric_peak_power")
    private String eccentricPeakPower;
    @SerializedName("peak_overload")
    private String peakOverload;
    @SerializedName("relative_peak_power")
    private String relativePeakPower;
    @SerializedName("average_force")
    private String averageForce;
    @SerializedName("range_of_motion")
    private String rangeOfMotion;
    /**
     * The key is peak_speed, which differs from the peakSpeed key of the list above, so both can
     * sit in one JSON object without clashing.
     */
    private String peak_speed;
    @SerializedName("generated_speed")
    private String generatedSpeed;
    /**
     * The repetition count is text; readers parse it before counting.
     */
    private String repetitions;
    @SerializedName("rep_time_sec")
    private String repTimeSec;
    @SerializedName("average_speed")
    private String averageSpeed;
    /**
     * There is no setter, so the list is null unless the JSON had a training_rep key.
     */
    @SerializedName("training_rep")
    private List<TrainingRepModel> trainingRep;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCoachId() {
        return coachId;
    }

    public void setCoachId(String coachId) {
        this.coachId = coachId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSetDate() {
        return setDate;
    }

    public void setSetDate(String setDate) {
        this.setDate = setDate;
    }

    public String getExercise() {
        return exercise;
    }

    public void setExercise(String exercise) {
        this.exercise = exercise;
    }

    public String getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(String isPublic) {
        this.isPublic = isPublic;
    }

    public String getInertia() {
        return inertia;
    }

    public void setInertia(String inertia) {
        this.inertia = inertia;
    }

    public String getVas() {
        return vas;
    }

    public void setVas(String vas) {
        this.vas = vas;
    }

    public String getEps() {
        return eps;
    }

    public void setEps(String eps) {
        this.eps = eps;
    }

    public String getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(String bleDevice) {
        this.bleDevice = bleDevice;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public ArrayList<Double> getDuration() {
        return duration;
    }

    /**
     * The caller's list object is stored as it is, so later changes to that list show up in this
     * model too.
     */
    public void setDuration(ArrayList<Double> duration) {
        this.duration = duration;
    }

    public ArrayList<Double> getPowerAvg() {
        return powerAvg;
    }

    public void setPowerAvg(ArrayList<Double> powerAvg) {
        this.powerAvg = powerAvg;
    }

    public ArrayList<Double> getPowerCon() {
        return powerCon;
    }

    public void setPowerCon(ArrayList<Double> powerCon) {
        this.powerCon = powerCon;
    }

    public ArrayList<Double> getPowerEcc() {
        return powerEcc;
    }

    public void setPowerEcc(ArrayList<Double> powerEcc) {
        this.powerEcc = powerEcc;
    }

    public ArrayList<Double> getPeakSpeed() {
        return peakSpeed;
    }

    public void setPeakSpeed(ArrayList<Double> peakSpeed) {
        this.peakSpeed = peakSpeed;
    }

    public ArrayList<Double> getRepRange() {
        return repRange;
    }

    public void setRepRange(ArrayList<Double> repRange) {
        this.repRange = repRange;
    }

    public ArrayList<Double> getRepForce() {
        return repForce;
    }

    public void setRepForce(ArrayList<Double> repForce) {
        this.repForce = repForce;
    }

    public String getAvgPower() {
        return avgPower;
    }

    public void setAvgPower(String avgPower) {
        this.avgPower = avgPower;
    }

    public String getConcentricPeakPower() {
        return concentricPeakPower;
    }

    public void setConcentricPeakPower(String concentricPeakPower) {
        this.concentricPeakPower = concentricPeakPower;
    }

    public String getEccentricPeakPower() {
        return eccentricPeakPower;
    }

    public void setEccentricPeakPower(String eccentricPeakPower) {
        this.eccentricPeakPower = eccentricPeakPower;
    }

    public String getPeakOverload() {
        return peakOverload;
    }

    public void setPeakOverload(String peakOverload) {
        this.peakOverload = peakOverload;
    }

    public String getRelativePeakPower() {
        return relativePeakPower;
    }

    public void setRelativePeakPower(String relativePeakPower) {
        this.relativePeakPower = relativePeakPower;
    }

    public String getAverageForce() {
        return averageForce;
    }

    public void setAverageForce(String averageForce) {
        this.averageForce = averageForce;
    }

    public String getRangeOfMotion() {
        return rangeOfMotion;
    }

    public void setRangeOfMotion(String rangeOfMotion) {
        this.rangeOfMotion = rangeOfMotion;
    }

    public String getPeak_speed() {
        return peak_speed;
    }

    public void setPeak_speed(String peak_speed) {
        this.peak_speed = peak_speed;
    }

    public String getGeneratedSpeed() {
        return generatedSpeed;
    }

    public void setGeneratedSpeed(String generatedSpeed) {
        this.generatedSpeed = generatedSpeed;
    }

    public String getRepetitions() {
        return repetitions;
    }

    public void setRepetitions(String repetitions) {
        this.repetitions = repetitions;
    }

    public String getRepTimeSec() {
        return repTimeSec;
    }

    public void setRepTimeSec(String repTimeSec) {
        this.repTimeSec = repTimeSec;
    }

    public String getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(String averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /**
     * Returns null for a set built through the setters, so a caller must check before iterating.
     */
    public List<TrainingRepModel> getTrainingRep() {
        return trainingRep;
    }
}
