package cms.tmx.metrics.service;

/**
 * 运营服务接口
 *
 */
public interface IOperatingService {
}
