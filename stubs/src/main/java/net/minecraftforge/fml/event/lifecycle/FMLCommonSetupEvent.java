// Stand-in for Forge's FMLCommonSetupEvent: posted on the MOD bus after registration
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
