/*
 * Gson model of an episode. Besides the schedule, screening room, playlist and sharing fields, it
 * carries suggested equipment, a studio stage and an update time. The cover image is declared as
 * Object, so Gson stores it as a generic LinkedTreeMap, and getCoverImage casts it and looks up
 * the "large" key by hand. Derived accessors normalize the live room path, make the cover URL
 * absolute and test whether the state is live; the other methods are plain get/set pairs.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

public class Db365Episode {

    int id;
    String code;
    String title;
    String description;
    @SerializedName("short_description")
    String shortDescription;
    String notes;
    String trainer;
    /**
     * Decoded element by element into EquipmentDB365; the field stays null when the key is absent.
     */
    @SerializedName("suggested_equipments")
    EquipmentDB365[] suggestedEquipments;
    String state;
    @SerializedName("studio_stage")
    String studioStage;
    /**
     * The scheduled start and the content start timecode are raw longs from JSON and are passed
     * through unchanged.
     */
    @SerializedName("scheduled_start_time")
    long scheduledStartTime;
    @SerializedName("live_screening_room")
    String liveScreeningRoom;
    @SerializedName("vod_screening_room")
    String vodScreeningRoom;
    @SerializedName("chat_open")
    boolean chatOpen;
    @SerializedName("playlist_url")
    String playlistUrl;
    @SerializedName("social_sharing_url")
    String socialSharingUrl;
    /**
     * Kept as the raw string from JSON; no date parsing happens here.
     */
    @SerializedName("updated_at")
    String updatedAt;
    /**
     * Because this is declared as Object, getCoverImage handles only Gson's LinkedTreeMap shape,
     * so any value passed to setCoverImage must be that type for the cast to succeed.
     */
    @SerializedName("cover_image")
    Object coverImage;
    @SerializedName("vtt_url")
    String vttUrl;
    @SerializedName("content_start_timecode")
    long contentStartTimecode;

    /**
     * Markers stay untyped, so callers get Gson's generic element representations.
     */
    @SerializedName("episode_markers")
    Object[] episodeMarkers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTrainer() {
        return trainer;
    }

    public void setTrainer(String trainer) {
        this.trainer = trainer;
    }

    public EquipmentDB365[] getSuggestedEquipments() {
        return suggestedEquipments;
    }

    public void setSuggestedEquipments(EquipmentDB365[] suggestedEquipments) {
        this.suggestedEquipments = suggestedEquipments;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStudioStage() {
        return studioStage;
    }

    public void setStudioStage(String studioStage) {
        this.studioStage = studioStage;
    }

    public long getScheduledStartTime() {
        return scheduledStartTime;
    }

    public void setScheduledStartTime(long scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    }

    public String getLiveScreeningRoom() {
        return liveScreeningRoom;
    }

    public String getSkynetLiveScreeningRoom() {
        // The rule matches BestOf365Episode: "xyz" becomes "/rooms/xyz", and any value that
        // already contains "rooms/" is returned as is.
        if (liveScreeningRoom.contains("rooms/")) {
            return liveScreeningRoom;
        }
        return "/rooms/" + liveScreeningRoom;
    }

    public void setLiveScreeningRoom(String liveScreeningRoom) {
        this.liveScreeningRoom = liveScreeningRoom;
    }

    public String getVodScreeningRoom() {
        return vodScreeningRoom;
    }

    public void setVodScreeningRoom(String vodScreeningRoom) {
        this.vodScreeningRoom = vodScreeningRoom;
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public void setChatOpen(boolean chatOpen) {
        this.chatOpen = chatOpen;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public String getSocialSharingUrl() {
        return socialSharingUrl;
    }

    public void setSocialSharingUrl(String socialSharingUrl) {
        this.socialSharingUrl = socialSharingUrl;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCoverImage() {
        // Gson parses the untyped cover image into a map, so pick the value out by key
        String coverImageUrl = (String) ((LinkedTreeMap) coverImage).get("large");

        // A value such as "/covers/1.png" has no "http", so the fixed host is prepended; a full
        // URL passes through unchanged.
        if (!coverImageUrl.contains("http")) {
            coverImageUrl = "http://torlavel.com" + coverImageUrl;
        }
        return coverImageUrl;
    }

    public void setCoverImage(Object coverImage) {
        this.coverImage = coverImage;
    }

    public Object[] getEpisodeMarkers() {
        return episodeMarkers;
    }

    public void setEpisodeMarkers(Object[] episodeMarkers) {
        this.episodeMarkers = episodeMarkers;
    }

    public String getVttUrl() {
        return vttUrl;
    }

    public void setVttUrl(String vttUrl) {
        this.vttUrl = vttUrl;
    }

    public long getContentStartTimecode() {
        return contentStartTimecode;
    }

    public void setContentStartTimecode(long contentStartTimecode) {
        this.contentStartTimecode = contentStartTimecode;
    }

    /**
     * Matches "live" regardless of case; state must already be set, either by parsing or by
     * setState, before this is called.
     */
    public boolean isLive() {
        return state.equalsIgnoreCase("live");
    }

}
