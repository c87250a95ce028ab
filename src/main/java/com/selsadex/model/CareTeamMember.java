package com.selsadex.model;

/**
 * A doctor in a patient's care team, as kept in the CareTeam table. doctorId and userId are set
 * only for doctors registered on the platform (isFromSelsadex).
 */
public class CareTeamMember {
	public long personCareTeamId;
	/** The patient whose care team holds the doctor. */
	public Long personId;
	public Long doctorId;
	public long doctorPersonId;
	public long doctorUserId;
	public long userId;
	public String firstName;
	public String lastName;
	public String specialization;
	public long doctorSpecializationId;
	public boolean isDeleted;
	public String lastTimestamp;
	public boolean hasPhoto;
	public boolean isFromSelsadex;
	/** The doctor's photo, once downloaded. */
	public byte[] imageBytes;
	public String cellphone;
	public String email;
}
