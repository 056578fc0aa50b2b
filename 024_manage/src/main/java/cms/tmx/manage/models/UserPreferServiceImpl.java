/*
 * Loads user preference records from the JSON array in the configured set_conf.txt file into an
 * in-memory list once, right after injection, and looks a record up by its funcPanelType value.
 * The lookup hands back the stored record only when no current user id is known or when that id
 * equals the record's userId value.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.entity.UserPreference;
import cms.tmx.manage.IUserPreferService;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreferServiceImpl implements IUserPreferService {

	@Inject
	private MConfService cs;
	@Inject
	private IBaseApi baseApi;
	
	private static final Logger logger = LogManager.getLogger(UserPreferServiceImpl.class);

	private List<UserPreference> userPreList;
	
	public UserPreferServiceImpl() {
		userPreList = new LinkedList<UserPreference>();
	}

	@PostConstruct
	public void init() {
		load();
	}

	@Override
	public void load() {
		try {
			try (InputStream in = new FileInputStream(cs.getFile("set_conf.txt"));
					Reader r = new InputStreamReader(in, "utf-8");) {

				JsonParser parser = new JsonParser();
				JsonElement object = parser.parse(r);
				if (!object.isJsonNull()) {
					object.getAsJsonArray().forEach(each -> {
						UserPreference userPre = new UserPreference();
						userPre.setJsonObj(each.getAsJsonObject());
						userPreList.add(userPre);
					});

				}
			}
		} catch (Exception e) {
			logger.error("read json file failed", e);
		}
	}

	/**
	 * Returns null for an empty type or when no record matches. It returns an empty UserPreference
	 * when the first match belongs to another user. The first record whose funcPanelType equals
	 * the type wins.
	 */
	@Override
	public UserPreference getUserPre(String type) {
		if(type.isEmpty()) {
			return null;
		}
		UserPreference userpre = null;
		for (UserPreference each : userPreList) {
			if(each.get("funcPanelType").equals(type)) {
				userpre = each;
				break;
			}
		}
		if(userpre == null) {
			return null;
		}
		
		if (baseApi.getUserId() != null) {
			if (!baseApi.getUserId().equals(userpre.get("userId"))) {
				return new UserPreference();
			}
		}
		
		return userpre;
	}
}
