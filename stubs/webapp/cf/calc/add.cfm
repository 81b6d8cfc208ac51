<!--- Example target of ColdFusionAdapter: service cf.calc, function add; the ColdFusion stand-in answers for it --->
