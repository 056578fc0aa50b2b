/*
 * Holds an algorithm's name, start time, end time and optional participation rate, and renders
 * them as labelled text through getHkDesc.
 */
package cms.tmx.http.api.strategy.dto;

public class Attachment {
	String algorithmName;
	String startTime;
	String endTime;
	Integer participationRate;
	
	/**
	 * Builds one line per field with Chinese labels for algorithm type, start time, end time and
	 * trading share. A null name or time prints as null. The rate line is added only when the rate
	 * is set, so 20 gives 交易占比:  20%.
	 */
	public String getHkDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append("算法类型:  ").append(algorithmName).append("\n");
		sb.append("开始时间:  ").append(startTime).append("\n");
		sb.append("结束时间:  ").append(endTime).append("\n");
		if (participationRate != null) {
			sb.append("交易占比:  ").append(participationRate).append("%").append("\n");
		}
		return sb.toString();
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public Integer getParticipationRate() {
		return participationRate;
	}

	public void setParticipationRate(Integer participationRate) {
		this.participationRate = participationRate;
	}
	
}
