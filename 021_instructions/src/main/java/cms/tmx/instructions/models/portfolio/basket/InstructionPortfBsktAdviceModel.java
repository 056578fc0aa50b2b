/*
 * Advice variant of the basket trade model. It passes its injected InstructionPortfBsktInfoAdvice
 * to setBi before the parent's init runs, then sets the price limit type's raw value to "1".
 */
package cms.tmx.instructions.models.portfolio.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合指令-篮子-（代理）建议申报model
 */
@Creatable
public class InstructionPortfBsktAdviceModel extends InstructionPortfBsktTradeModel{

    @Inject
    private InstructionPortfBsktInfoAdvice bi;

    @Override
    @PostConstruct
    public void init() {
        setBi(bi);
        super.init();
        getPriceLimitType().setRaw("1");//默认价格类型
    }
}
