// Stand-in for the agent's weaver: a -javaagent that merges each @Weaving class of its own jar into the class of the
// same name as that class loads.
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
	private static final String[] BOX = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
			"java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };
	private final Map<String, ClassReader> weaves = new HashMap<>();

	public static void premain(String args, Instrumentation inst) throws Exception {
		Weaver weaver = new Weaver();
		File jar = new File(Weaver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarFile jf = new JarFile(jar)) {
			for (JarEntry e : Collections.list(jf.entries())) {
				if (!e.getName().endsWith(".class"))
					continue;
				ClassReader reader = new ClassReader(jf.getInputStream(e));
				ClassNode cn = new ClassNode();
				reader.accept(cn, ClassReader.SKIP_CODE);
				if (cn.invisibleAnnotations != null)
					for (AnnotationNode a : cn.invisibleAnnotations)
						if (a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))
							weaver.weaves.put(cn.name, reader);
			}
		}
		inst.addTransformer(weaver);
	}

	private static MethodNode find(ClassNode cn, String name, String desc) {
		for (MethodNode m : cn.methods)
			if (m.name.equals(name) && m.desc.equals(desc))
				return m;
		return null;
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		ClassReader weaveReader = weaves.get(name);
		if (weaveReader == null)
			return null;
		try {
			ClassNode cn = new ClassNode(), weave = new ClassNode();
			new ClassReader(bytes).accept(cn, 0);
			weaveReader.accept(weave, 0);
			for (FieldNode f : weave.fields)
				if (cn.fields.stream().noneMatch(g -> g.name.equals(f.name)))
					cn.fields.add(f);
			for (MethodNode m : weave.methods) {
				MethodNode orig = find(cn, m.name, m.desc);
				if (m.name.equals("<clinit>")) {
					// The weave's static initialiser runs first in the loaded class's.
					m.name = "weave$clinit";
					m.access = ACC_PRIVATE | ACC_STATIC;
					if (orig == null) {
						orig = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
						orig.instructions.add(new InsnNode(RETURN));
						cn.methods.add(orig);
					}
					orig.instructions.insert(new MethodInsnNode(INVOKESTATIC, cn.name, m.name, m.desc, false));
					cn.methods.add(m);
				} else if (orig != null && !m.name.equals("<init>")) {
					orig.name += "$origin";
					orig.access = orig.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
					callOrigin(cn.name, m, orig);
					cn.methods.add(m);
				}
			}
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			cn.accept(cw);
			return cw.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	// Each OriginMethod.call() in m becomes a call of orig with m's receiver and arguments, its result boxed.
	private static void callOrigin(String owner, MethodNode m, MethodNode orig) {
		boolean isStatic = (m.access & ACC_STATIC) != 0;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod"))
				continue;
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic)
				call.add(new VarInsnNode(ALOAD, slot++));
			for (Type t : Type.getArgumentTypes(m.desc)) {
				call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
				slot += t.getSize();
			}
			call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, orig.name, orig.desc, false));
			Type ret = Type.getReturnType(m.desc);
			if (ret.getSort() == Type.VOID)
				call.add(new InsnNode(ACONST_NULL));
			else if (ret.getSort() < Type.ARRAY)
				call.add(new MethodInsnNode(INVOKESTATIC, BOX[ret.getSort()], "valueOf",
						"(" + ret.getDescriptor() + ")L" + BOX[ret.getSort()] + ";", false));
			m.instructions.insert(insn, call);
			m.instructions.remove(insn);
		}
	}
}
