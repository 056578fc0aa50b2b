package proto.user;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.datatype.proto.user.PUserControl;

import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class UserServiceOuterClass {
    private static FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n\u001dproto/user/user_service.proto\u0012\nproto.user\u001a\u0015proto/base/base.proto\u001a\u0015proto/user/user.proto\u001a\u001cproto/user/usercontrol.proto2©\u0001\n\u000bUserService\u00124\n\u0005Login\u0012\u0014.proto.user.LoginReq\u001a\u0015.proto.user.LoginResp\u00120\n\u0006Logout\u0012\u0015.proto.user.LogoutReq\u001a\u000f.proto.OpStatus\u00122\n\u0007NewUser\u0012\u0016.proto.user.NewUserReq\u001a\u000f.proto.OpStatusB\u0003\u0080\u0001\u0001b\u0006proto3"
        };

        InternalDescriptorAssigner assigner = new InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };

        FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[]{PBase.getDescriptor(), PUser.getDescriptor(), PUserControl.getDescriptor()}, assigner);

        PBase.getDescriptor();
        PUser.getDescriptor();
        PUserControl.getDescriptor();
    }

    private UserServiceOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static FileDescriptor getDescriptor() {
        return descriptor;
    }

}
