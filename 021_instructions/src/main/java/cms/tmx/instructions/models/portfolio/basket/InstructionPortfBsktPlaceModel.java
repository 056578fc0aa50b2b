/*
 * Place variant of the basket trade model. It passes its injected InstructionPortfBsktInfoPlace to
 * setBi before the parent's init runs and adds nothing else.
 */
package cms.tmx.instructions.models.portfolio.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合指令-篮子-代理申报model
 */
@Creatable
public class InstructionPortfBsktPlaceModel extends InstructionPortfBsktTradeModel{
    @Inject
    private InstructionPortfBsktInfoPlace bi;

    @Override
    @PostConstruct
    public void init() {
        setBi(bi);
        super.init();
    }

}
