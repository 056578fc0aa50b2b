/*
 * HTTP client for the feeder service's quote snapshot call. init extends the base url prepared by
 * HttpService with this service's path. listQuoteSnapshots then posts the request as JSON under
 * the method name ListQuoteSnapshots and maps the reply back into ListQuoteSnapshotsResp with
 * Gson.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FeederServiceApi extends HttpService {
    @Inject
    private MConfService cs;

    @Override
    @PostConstruct
    protected void init() {
        super.init();
        // Runs after super.init, so the suffix extends whatever base value that call leaves in
        // url.
        url += "/proto/pricingit/FeederService";
    }

    public ListQuoteSnapshotsResp listQuoteSnapshots(ListQuoteSnapshotsReq request) throws MException {
        Gson gson = new Gson();
        // 請求參數轉json字串
        String body = gson.toJson(request);
        // 呼叫httpServce的doPost方法，傳遞该方法及上述的請求參數即可。注意doPost方法會回拋MException
        String respBody = this.doPost("ListQuoteSnapshots", body);

        // 回傳的json字串解析，返回ListQuoteSnapshotsResp
        return gson.fromJson(respBody, ListQuoteSnapshotsResp.class);
    }
}
