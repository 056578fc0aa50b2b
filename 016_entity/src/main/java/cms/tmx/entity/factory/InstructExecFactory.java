/*
 * Creates an InstructionExec from three protobuf resource messages. It first attaches an
 * Instrument from InstrumentFactory and clones of the side and instruction type templates built in
 * init, then applies the messages.
 */
package cms.tmx.entity.factory;

import cms.tmx.datatype.proto.PResource;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class InstructExecFactory {
    private MxNode sideNode;
    private MxNode instructTypeNode;
    @Inject
    protected InstrumentFactory fInstrument;

    @PostConstruct
    public void init() {
        sideNode = MxNodeFactory.create("side", "");
        instructTypeNode = MxNodeFactory.create("instruction_type", "");
    }

    public InstructionExec create(PResource.Resource resource, PResource.ResourceDetails detail, PResource.LegDetails leg) {
        InstructionExec item = new InstructionExec();
        item.setInstrument(fInstrument.create());
        item.setSide(sideNode.clone());
        item.setInstructionType(instructTypeNode.clone());

        // The defaults are already attached when the updates run, and the updates run in the order
        // resource, detail, leg.
        item.update(resource);
        item.update(detail);
        item.update(leg);
        return item;
    }

}
