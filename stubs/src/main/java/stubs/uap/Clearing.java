package stubs.uap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the clearing service behind the UAP gateway (not the real server). Its requests
 * travel as JSON (body type 3); it answers as ClearingModel reads: {"DATA": [a title row, the
 * rows]} or {"PARA": {"ret_code", "ret_msg"}}. 613: the system status, one row of the last and
 * the current trading day (the weekday before today, and today) and the seed's clearing.status;
 * 612: the steps of the seed's clearing.steps (name,no,front step no,type; | between steps), a row
 * each with its begin and end time and status (1 waiting, 2 done); 610: runs the step of step_no
 * (999: every step not done) once its front step is done; 611: the log lines of the runs from
 * log_num on ({"DATA": ["", "append", the lines]}).
 */
public class Clearing {
	private static final String DONE = "2";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final UapBook book;
	/** the steps, each as its row: name, no, front step no, type, begin, end, status */
	private List<List<String>> steps;
	private final List<String> log = new ArrayList<>();

	public Clearing(UapBook book) {
		this.book = book;
	}

	/** The answer to the request of the method code (the server's code, then the method's 610 ...), as JSON text. */
	public synchronized String answer(int code, String request) {
		code %= 1000;
		JsonObject req = request.isBlank() ? new JsonObject() : JsonParser.parseString(request).getAsJsonObject();
		if (steps == null) {
			steps = new ArrayList<>();
			for (String step : book.get("clearing.steps").split("\\|")) {
				List<String> row = new ArrayList<>(List.of((step + ",").split(",", -1)).subList(0, 4));
				row.addAll(List.of("", "", "1"));
				steps.add(row);
			}
		}
		List<Object> data = new ArrayList<>();
		if (code == 613) {
			LocalDate last = LocalDate.now().minusDays(1);
			while (last.getDayOfWeek() == DayOfWeek.SATURDAY || last.getDayOfWeek() == DayOfWeek.SUNDAY) {
				last = last.minusDays(1);
			}
			data.add(List.of("last_trading_day", "cur_trading_day", "sys_status"));
			data.add(List.of(last.format(DAY), LocalDate.now().format(DAY), book.get("clearing.status")));
		} else if (code == 612) {
			data.add(List.of("step_name", "step_no", "front_step_no", "step_type", "begin_time", "end_time", "curr_status"));
			data.addAll(steps);
		} else if (code == 611) {
			int from = req.has("log_num") ? req.get("log_num").getAsInt() : 0;
			data.add("");
			data.add("append");
			data.addAll(log.subList(Math.min(from, log.size()), log.size()));
		} else if (code == 610) {
			String no = req.get("step_no").getAsString();
			for (List<String> step : steps) {
				if ((no.equals("999") || no.equals(step.get(1))) && !DONE.equals(step.get(6))) {
					if (steps.stream().anyMatch(s -> s.get(1).equals(step.get(2)) && !DONE.equals(s.get(6)))) {
						return new Gson().toJson(Map.of("PARA", Map.of("ret_code", -1, "ret_msg", "前置步骤未执行")));
					}
					String now = LocalDateTime.now().format(TIME);
					step.set(4, now);
					step.set(5, now);
					step.set(6, DONE);
					log.add(now + " " + step.get(0) + " 执行完成\n");
				}
			}
			return new Gson().toJson(Map.of("PARA", Map.of("ret_code", 0, "ret_msg", "")));
		} else {
			return new Gson().toJson(Map.of("PARA", Map.of("ret_code", -1, "ret_msg", "未知请求 " + code)));
		}
		return new Gson().toJson(Map.of("DATA", data));
	}
}
